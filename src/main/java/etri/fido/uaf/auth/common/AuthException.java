package etri.fido.uaf.auth.common;

/**
 * 인증장치 측 TLV 처리 및 암호 연산 중 발생하는 예외
 */
public class AuthException extends Exception {
	private static final long serialVersionUID = -6210936406441380419L;

	public AuthException() {
		super();
	}

	public AuthException(String message) {
		super(message);
	}
}
