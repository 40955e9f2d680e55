/*
 * Dispatches UAF signing and verification to the per-algorithm helpers and converts between RAW
 * and DER signature forms on the way. When signing, the ECDSA helpers produce DER, which the RAW
 * variants then reduce. The RSASSA-PSS helper produces raw bytes, which the DER variant wraps.
 * When verifying, each input is turned into the form the helper's verify takes: DER for ECDSA and
 * raw for RSASSA-PSS. The RSASSA-PSS helpers report failure as null, and that null is turned into
 * AuthException here.
 */
package etri.fido.uaf.auth.crypto;

import etri.fido.uaf.auth.common.AuthException;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * FIDO UAF 서명 알고리즘(0x0001 ~ 0x0006)별 서명 생성 및 검증
 * <p>
 * ECDSA RAW 서명은 r|s (64 바이트), DER 서명은 ASN.1 SEQUENCE이다.
 * RSASSA-PSS RAW 서명은 256 바이트 서명 값, DER 서명은 그 OCTET STRING이다.
 */
public class CryptoCommon {

	public static byte[] sign_SECP256R1_ECDSA_SHA256_RAW_Signature(byte[] data, PrivateKey privateKey) throws AuthException {
		// The DER variant below returns SECP256R1.sign unchanged, so sign's output is the DER
		// form, and getRawSignature reduces it to r|s.
		return SECP256R1.getRawSignature(SECP256R1.sign(data, privateKey));
	}

	public static byte[] sign_SECP256R1_ECDSA_SHA256_DER_Signature(byte[] data, PrivateKey privateKey) throws AuthException {
		return SECP256R1.sign(data, privateKey);
	}

	public static byte[] sign_SECP256K1_ECDSA_SHA256_RAW_Signature(byte[] data, PrivateKey privateKey) throws AuthException {
		return SECP256K1.getRawSignature(SECP256K1.sign(data, privateKey));
	}

	public static byte[] sign_SECP256K1_ECDSA_SHA256_DER_Signature(byte[] data, PrivateKey privateKey) throws AuthException {
		return SECP256K1.sign(data, privateKey);
	}

	public static byte[] sign_RSASSA_PSS_SHA256_RAW_Signature(byte[] data, PrivateKey privateKey) throws AuthException {
		byte[] signature = RSASSA_PSS_SHA256.sign(data, privateKey);
		// RSASSA_PSS_SHA256.sign catches its own exceptions and returns null, so this check is the
		// only way a signing failure reaches the caller.
		if (signature == null) throw new AuthException("서명시 에러가 발생함");
		return signature;
	}

	public static byte[] sign_RSASSA_PSS_SHA256_DER_Signature(byte[] data, PrivateKey privateKey) throws AuthException {
		// Signs raw first and then wraps it. getDEREncodedSignature gives null unless the raw
		// signature is exactly 256 bytes, the size a 2048-bit key produces.
		byte[] signature = RSASSA_PSS_SHA256.getDEREncodedSignature(sign_RSASSA_PSS_SHA256_RAW_Signature(data, privateKey));
		if (signature == null) throw new AuthException("서명시 에러가 발생함");
		return signature;
	}

	public static boolean verify_SECP256R1_ECDSA_SHA256_RAW_Signature(byte[] data, byte[] signature, PublicKey publicKey) throws AuthException {
		// The raw r|s input is converted to DER because SECP256R1.verify is handed DER in the DER
		// variant below.
		return SECP256R1.verify(data, SECP256R1.getDEREncodedSignature(signature), publicKey);
	}

	public static boolean verify_SECP256R1_ECDSA_SHA256_DER_Signature(byte[] data, byte[] signature, PublicKey publicKey) throws AuthException {
		return SECP256R1.verify(data, signature, publicKey);
	}

	public static boolean verify_SECP256K1_ECDSA_SHA256_RAW_Signature(byte[] data, byte[] signature, PublicKey publicKey) throws AuthException {
		return SECP256K1.verify(data, SECP256K1.getDEREncodedSignature(signature), publicKey);
	}

	public static boolean verify_SECP256K1_ECDSA_SHA256_DER_Signature(byte[] data, byte[] signature, PublicKey publicKey) throws AuthException {
		return SECP256K1.verify(data, signature, publicKey);
	}

	public static boolean verify_RSASSA_PSS_SHA256_RAW_Signature(byte[] data, byte[] signature, PublicKey publicKey) throws AuthException {
		return RSASSA_PSS_SHA256.verify(data, signature, publicKey);
	}

	public static boolean verify_RSASSA_PSS_SHA256_DER_Signature(byte[] data, byte[] signature, PublicKey publicKey) throws AuthException {
		// A DER input that does not parse gives null here and becomes an exception rather than a
		// false result.
		byte[] raw = RSASSA_PSS_SHA256.getRawSignature(signature);
		if (raw == null) throw new AuthException("서명 검증시 에러가 발생함");
		return RSASSA_PSS_SHA256.verify(data, raw, publicKey);
	}
}
