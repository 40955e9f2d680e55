package etri.fido.uaf.auth.crypto;

import etri.fido.uaf.auth.common.AuthException;

/**
 * 인증서 경로 검증
 */
public interface CertPathValidator {
	/**
	 * @param rootCerts Base64 인코딩된 루트 인증서들
	 * @param certs DER 인증서 체인 (첫번째가 검증 대상 인증서)
	 * @return 루트 인증서까지 경로가 만들어지면 true
	 */
	boolean validate(String[] rootCerts, byte[][] certs) throws AuthException;
}
