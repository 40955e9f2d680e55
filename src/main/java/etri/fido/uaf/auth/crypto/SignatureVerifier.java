/*
 * Checks the signature on a FIDO UAF assertion by choosing a CryptoCommon verifier from the
 * algorithm code defined in Registry. For authentication, the caller supplies the public key
 * bytes, their format and the algorithm, and the assertion supplies the signed data. For
 * registration, the key comes from the first attestation certificate when the attestation is basic
 * full, and from the assertion's own key bytes otherwise; the signed data is the KRD. An algorithm
 * code outside the six listed cases throws AuthException.
 */
package etri.fido.uaf.auth.crypto;

import etri.fido.uaf.auth.assertion.AuthAssertion;
import etri.fido.uaf.auth.assertion.RegAssertion;
import etri.fido.uaf.auth.common.AuthException;
import etri.fido.uaf.metadata.Registry;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * 메시지의 전자서명을 검증한다.  
 *
 */
public class SignatureVerifier 
{
	/**
	 * 인증 메시지의 전자서명을 검증한다.
	 * 
	 * @param assertion 인증 메시지
	 * @return 검증 결과 (true/false)
	 * @throws AuthException
	 */
	public static boolean verifySignature (AuthAssertion assertion, byte[] baPublicKey, short publicKeyFormat, short signAlgorithm) throws AuthException 
	{
		byte[] signedData = assertion.getSignedData();
		byte[] baSignature = assertion.getSignature();
		// The key is decoded before the algorithm code is checked, using both the format and the
		// algorithm, so the bytes must match the stated encoding.
		PublicKey publicKey = CryptoHelper.getPublicKeyfromBytes(baPublicKey, publicKeyFormat, signAlgorithm);
		
		// A case always overwrites this value or the default throws, so the initial true never
		// reaches the caller.
		boolean result = true;
		switch (signAlgorithm) {
		// The raw and DER variants of one algorithm go to separate verifiers because their
		// signature bytes differ in layout; for P-256 that is a fixed 64 bytes versus an ASN.1
		// sequence.
		case Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_Raw :
			result = CryptoCommon.verify_SECP256R1_ECDSA_SHA256_RAW_Signature(signedData, baSignature, publicKey);
			break;
			
		case Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_DER :
			result = CryptoCommon.verify_SECP256R1_ECDSA_SHA256_DER_Signature(signedData, baSignature, publicKey);
			break;	
			
		case Registry.UAF_Alg_Sign_RSASSA_PSS_SHA256_Raw :
			result = CryptoCommon.verify_RSASSA_PSS_SHA256_RAW_Signature(signedData, baSignature, publicKey);
			break;
			
		case Registry.UAF_Alg_Sign_RSASSA_PSS_SHA256_DER :
			result = CryptoCommon.verify_RSASSA_PSS_SHA256_DER_Signature(signedData, baSignature, publicKey);
			break;
			
		case Registry.UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_Raw :
			result = CryptoCommon.verify_SECP256K1_ECDSA_SHA256_RAW_Signature(signedData, baSignature, publicKey);
			break;
			
		case Registry.UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_DER :
			result = CryptoCommon.verify_SECP256K1_ECDSA_SHA256_DER_Signature(signedData, baSignature, publicKey);
			break;
			
		default :
			throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");
		}
	
		return result;
	}
	
	/**
	 * 등록 메시지의 전자서명을 검증한다.
	 * 
	 * @param assertion 등록 메시지
	 * @return 검증 결과 (true/false)
	 * @throws AuthException
	 */
	public static boolean verifySignature (RegAssertion assertion) throws AuthException 
	{
		PublicKey publicKey = null;
		// With basic full attestation, the attestation key makes the signature, so the
		// certificate's key verifies it rather than the newly registered key.
		if (assertion.isAttestationBasicFull()) {
			byte[][] certs = assertion.getCertificates();
			// Only the first certificate is used; a missing list throws AuthException without a
			// message.
			if (certs == null) throw new AuthException();
			X509Certificate attCert = CryptoHelper.getX509Certificate(certs[0]);
			publicKey = attCert.getPublicKey();
		}
		else {
			publicKey = CryptoHelper.getPublicKeyfromBytes(assertion.getPublicKey(), assertion.getPublicKeyAlgAndEncoding(), assertion.getSignatureAlgAndEncoding());
		}

		// For registration the KRD is the signed data, unlike the signedData field used for
		// authentication.
		byte[] kRD = assertion.getKRD();
		byte[] baSignature = assertion.getSignature();

		boolean result = true;
		// Switches on the assertion's own algorithm field, the same value passed to key decoding
		// on the non-certificate path.
		switch (assertion.getSignatureAlgAndEncoding()) {
		case Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_Raw :
			result = CryptoCommon.verify_SECP256R1_ECDSA_SHA256_RAW_Signature(kRD, baSignature, publicKey);
			break;
			
		case Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_DER :
			result = CryptoCommon.verify_SECP256R1_ECDSA_SHA256_DER_Signature(kRD, baSignature, publicKey);
			break;	
			
		case Registry.UAF_Alg_Sign_RSASSA_PSS_SHA256_Raw :
			result = CryptoCommon.verify_RSASSA_PSS_SHA256_RAW_Signature(kRD, baSignature, publicKey);
			break;
			
		case Registry.UAF_Alg_Sign_RSASSA_PSS_SHA256_DER :
			result = CryptoCommon.verify_RSASSA_PSS_SHA256_DER_Signature(kRD, baSignature, publicKey);
			break;
			
		case Registry.UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_Raw :
			result = CryptoCommon.verify_SECP256K1_ECDSA_SHA256_RAW_Signature(kRD, baSignature, publicKey);
			break;
			
		case Registry.UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_DER :
			result = CryptoCommon.verify_SECP256K1_ECDSA_SHA256_DER_Signature(kRD, baSignature, publicKey);
			break;
			
		default :
			throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");
		}
	
		return result;
	}
}
