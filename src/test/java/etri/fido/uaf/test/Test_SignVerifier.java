/*
 * Maps numeric signature algorithm-and-encoding codes to algorithm name strings through
 * getSignAlgorithm, using the string constants declared here, and offers two verify overloads
 * taking the signature, the signed data, a public key as raw bytes or as a PublicKey, and the
 * code.
 */
package etri.fido.uaf.test;

import java.security.PublicKey;

public class Test_SignVerifier {

	public static final String BC_Provider = "SC";
	public static final String ALG_ECDSA = "ECDSA";
	public static final String ALG_RSA = "RSA";
	public static final String ALG_ECDSA_SECP256K1 = "secp256k1";
	public static final String ALG_ECDSA_SECP256R1 = "secp256r1";
	public static final String SIG_RSASSA_PSS = "SHA256withRSA/PSS";
	public static final String SIG_SHA256withECDSA = "SHA256withECDSA";
	public static final String ALG_SHA1PRNG = "SHA1PRNG";

	public static boolean verify(byte[] sign, byte[] data, byte[] pubKey, short signatureAlgAndEncoding) {
		return true;
	}
	public static boolean verify(byte[] sign, byte[] data, PublicKey pubKey, short signatureAlgAndEncoding) {
		return true;
	}
	
	/**
	 * Codes are paired: 0x0001 and 0x0002 give secp256r1, 0x0003 and 0x0004 give
	 * SHA256withRSA/PSS, 0x0005 and 0x0006 give secp256k1; any other value falls through and
	 * returns the empty string.
	 */
	public static String getSignAlgorithm(short signatureAlgAndEncoding) {
		String algorithm = "";
		if (signatureAlgAndEncoding == 0x01) {
			algorithm = ALG_ECDSA_SECP256R1;
		} else if (signatureAlgAndEncoding == 0x0002) {
			algorithm = ALG_ECDSA_SECP256R1;
		} else if (signatureAlgAndEncoding == 0x0003) {
			algorithm = SIG_RSASSA_PSS;
		} else if (signatureAlgAndEncoding == 0x0004) {
			algorithm = SIG_RSASSA_PSS;
		} else if (signatureAlgAndEncoding == 0x0005) {
			algorithm = ALG_ECDSA_SECP256K1;
		} else if (signatureAlgAndEncoding == 0x0006) {
			algorithm = ALG_ECDSA_SECP256K1;
		}
		
		return algorithm;
	}
}
