/*
 * Wraps the secp256r1 (P-256) curve for the authenticator: it generates keys, makes and checks
 * SHA256withECDSA signatures, and converts between the DER forms the JCA provider uses and
 * fixed-length raw forms. A raw signature is 64 bytes, r then s, each a 32-byte big-endian value.
 * A raw public key is the content of the SubjectPublicKeyInfo bit string. Every JCA lookup names
 * the provider "SC", which the static block registers when the class loads. Failures are printed
 * and rethrown as AuthException. main runs 1000 round trips through all of the conversions.
 */
package etri.fido.uaf.auth.crypto;

import etri.fido.uaf.auth.common.AuthException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;
import org.spongycastle.math.ec.ECPoint;

public class SECP256R1 
{
	static {
		// Puts the provider at position 1 so it wins over platform providers; the "SC" lookups
		// below depend on this registration.
		Security.insertProviderAt(new BouncyCastleProvider (), 1);
	}
	
	/**
	 * Algorithm OID for EC public keys; getRawPublicKey checks it against the first element of the
	 * AlgorithmIdentifier.
	 */
	public static final String ECPublicKey_OID = "1.2.840.10045.2.1";
	/**
	 * Named-curve OID that getRawPublicKey requires as the AlgorithmIdentifier parameter, so only
	 * P-256 keys pass.
	 */
	public static final String Prime256v1_OID = "1.2.840.10045.3.1.7";

	/**
	 * SECP256R1 타원곡선 키페어를 생성한다. 
	 * 
	 * @return 타원곡선 키페어
	 * @throws AuthException
	 */
	protected static KeyPair generateKey () throws AuthException {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("ECDSA", "SC");
			ECParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec("secp256r1");
			// Binds the generator to the named curve parameters, so the key size comes from the
			// curve, not from a bit count.
			g.initialize(ecSpec, SecureRandom.getInstance("SHA1PRNG"));
			
			KeyPair kp = g.generateKeyPair();
			return kp;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new AuthException("키 생성시 에러가 발생함");
		}
	}

	/**
	 * Raw 서명으로부터 DER 인코딩된 서명을 구한다.
	 * 
	 * @param raw Raw 서명
	 * @return DER 인코딩된 서명
	 * @throws AuthException
	 */
	public static byte[] getDEREncodedSignature (byte[] raw) throws AuthException {
		// Needs at least 64 bytes; any bytes past the 64th are ignored.
		if (raw == null || raw.length < 2*32) throw new AuthException();

		byte[] rArr = new byte[32];
		byte[] sArr = new byte[32];

		System.arraycopy(raw, 0, rArr, 0, rArr.length);
		System.arraycopy(raw, 32, sArr, 0, sArr.length);

		// Signum 1 reads each half as unsigned, so a half starting with 0x80 or above stays
		// positive. ASN1Integer then adds the 0x00 sign byte that DER needs, which makes the DER
		// form longer than the raw one in that case.
		BigInteger r = new BigInteger(1, rArr);
		BigInteger s = new BigInteger(1, sArr);

		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(r));
		v.add(new ASN1Integer(s));

		byte[] derEncoded = null;
		try {
			// Produces SEQUENCE { INTEGER r, INTEGER s }, the layout that getRawSignature parses
			// back.
			derEncoded = new DERSequence(v).getEncoded("DER");
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw new AuthException("Raw 서명으로부터 DER 인코딩된 서명 생성시 에러 발생");
		}

		return derEncoded;
	}

	/**
	 * 개인키 바이트 배열로부터 개인키 객체를 구한다.
	 * 
	 * @param encodedPrivateKey 개인키 바이트 배열
	 * @return 개인키 객체
	 * @throws AuthException
	 */
	public static PrivateKey getPrivateKey(byte[] encodedPrivateKey) throws AuthException {	
		try {
			KeyFactory kf = KeyFactory.getInstance("ECDSA", "SC");
			// Expects PKCS#8 bytes, as returned by getEncoded() on the provider's EC private keys.
			PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(encodedPrivateKey);
			PrivateKey privateKey = kf.generatePrivate(ks);

			return privateKey;
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw new AuthException("인코딩된 개인키 바이트 배열로부터 개인키 생성시 에러가 발생함");
		}
	}

	/**
	 * Raw 바이트 배열로부터 공개키를 생성한다.
	 * 
	 * @param raw Raw 바이트 배열
	 * @return 공개키
	 * @throws AuthException
	 */
	public static PublicKey getPublicKeyfromRaw (byte[] raw) throws AuthException {
		// Accepts only the uncompressed point form, tag 0x04 followed by X and Y, and rejects a
		// null array before indexing it.
		if (raw == null || raw[0] != 0x04) throw new AuthException("Raw 바이트 배열로부터 공개키 생성시 에러가 발생함");

		KeyFactory kf;
		try {
			kf = KeyFactory.getInstance("ECDSA", "SC");
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw new AuthException("Raw 바이트 배열로부터 공개키 생성시 에러가 발생함");
		}
		ECParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec("secp256r1");
		// Exceptions from decodePoint are not caught here, so they propagate as they are rather
		// than as AuthException.
		ECPoint point = ecSpec.getCurve().decodePoint(raw);
		ECPublicKeySpec pubSpec = new ECPublicKeySpec (point, ecSpec);
		ECPublicKey ecPublicKey = null;

		try {
			ecPublicKey = (ECPublicKey) kf.generatePublic(pubSpec);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new AuthException("Raw 바이트 배열로부터 공개키 생성시 에러가 발생함");
		}

		return ecPublicKey;
	}

	/**
	 * 공개키 바이트 배열로부터 Raw 포맷의 공개키를 구한다.
	 *  
	 * @param derEncoded 공개키 바이트 배열
	 * @return Raw 포맷의 공개키
	 * @throws AuthException
	 */
	public static byte[] getRawPublicKey (byte[] derEncoded) throws AuthException {
		ASN1Sequence asn1 = null;
		try {
			// Expects an X.509 SubjectPublicKeyInfo, SEQUENCE { SEQUENCE { algorithm OID, curve
			// OID }, BIT STRING key }, as returned by PublicKey.getEncoded().
			asn1 = (ASN1Sequence) ASN1Primitive.fromByteArray(derEncoded);
		} catch (Exception e) {
			e.printStackTrace();
			throw new AuthException("DER 인코딩된 바이트 배열로부터 Raw 공개키 생성시 에러가 발생함");
		}

		// Checks the shape before casting, so malformed input gives AuthException instead of
		// ClassCastException.
		if (!(asn1.getObjectAt(0) instanceof ASN1Sequence) || !(asn1.getObjectAt(1) instanceof DERBitString)) {
			throw new AuthException("DER 인코딩된 바이트 배열로부터 Raw 공개키 생성시 에러가 발생함");
		}
		else {
			ASN1Sequence algId = (ASN1Sequence) asn1.getObjectAt(0);
			if (!(algId.getObjectAt (0) instanceof ASN1ObjectIdentifier)) {
				throw new AuthException("DER 인코딩된 바이트 배열로부터 Raw 공개키 생성시 에러가 발생함");
			}

			ASN1ObjectIdentifier algOID = (ASN1ObjectIdentifier) algId.getObjectAt(0);

			if (algOID.toString().equals (ECPublicKey_OID)) 
			{
				// For named-curve keys, the second element of the AlgorithmIdentifier holds the
				// curve OID.
				algOID = (ASN1ObjectIdentifier) algId.getObjectAt(1);

				if (!algOID.toString().equals(Prime256v1_OID.toString())) {
					throw new AuthException("DER 인코딩된 바이트 배열로부터 Raw 공개키 생성시 에러가 발생함");
				}

				DERBitString bitString = (DERBitString) asn1.getObjectAt(1);
				// For an EC key, the bit string content is the point itself, so this returns the
				// 0x04-prefixed form that getPublicKeyfromRaw accepts.
				byte[] raw = bitString.getBytes();

				return raw;
			}
			else {
				throw new AuthException("DER 인코딩된 바이트 배열로부터 Raw 공개키 생성시 에러가 발생함");
			}
		}
	}

	/**
	 * DER로 인코딩된 서명 값으로부터 Raw 서명 값을 구한다.
	 * 
	 * @param derEncoded DER로 인코딩된 서명 값
	 * @return Raw 서명 값
	 * @throws AuthException
	 */
	public static byte[] getRawSignature (byte[] derEncoded) throws AuthException {
		ASN1Sequence asn1 = null;
		try {
			asn1 = (ASN1Sequence) ASN1Primitive.fromByteArray(derEncoded);
		} catch (Exception e) {
			e.printStackTrace();
			throw new AuthException("DER인코딩된 서명 값으로부터 Raw 서명 값 생성 중 에러가 발생함");
		}

		// r and s come back as signed BigIntegers; toByteArray below may add a leading zero byte
		// or drop leading zeros.
		BigInteger r = (ASN1Integer.getInstance(asn1.getObjectAt(0))).getValue();
		BigInteger s = (ASN1Integer.getInstance(asn1.getObjectAt(1))).getValue();

		byte[] rArr = r.toByteArray();
		byte[] sArr = s.toByteArray();

		byte[] raw = new byte[64];
		// A 256-bit value fits in at most 33 bytes, 32 plus a sign byte; anything longer cannot be
		// a P-256 component.
		if (rArr.length > (32 + 1) || sArr.length > (32 + 1)) {
			throw new AuthException("DER인코딩된 서명 값으로부터 Raw 서명 값 생성 중 에러가 발생함");
		}

		// Right-aligns each value in its 32-byte half. Example: a 33-byte r that starts with 0x00
		// loses that byte and fills raw[0..31]. A 31-byte r is copied to raw[1..31], leaving
		// raw[0] as zero padding. s is placed the same way in raw[32..63].
		if (rArr[0] == 0)
			System.arraycopy(rArr, 1, raw, 32-(rArr.length-1), rArr.length-1);
		else
			System.arraycopy(rArr, 0, raw, 32-rArr.length, rArr.length);

		if (sArr[0] == 0)
			System.arraycopy(sArr, 1, raw, 64-(sArr.length-1), sArr.length-1);
		else
			System.arraycopy(sArr, 0, raw, 64-sArr.length, sArr.length);

		return raw;
	}

	/**
	 * ECDSA SHA256 전자서명을 생성한다. 
	 * 
	 * @param data 전자서명 대상 데이터
	 * @param privateKey 개인키
	 * @return 전자서명
	 * @throws AuthException
	 */
	public static byte[] sign (byte[] data, PrivateKey privateKey) throws AuthException {
		try {
			Signature signature = Signature.getInstance("SHA256withECDSA", "SC");
			signature.initSign(privateKey);
			signature.update(data);
			// The provider returns a DER-encoded signature; getRawSignature turns it into 64 raw
			// bytes when that form is needed.
			return signature.sign();
		}
		catch (Exception e) { 
			e.printStackTrace();
			throw new AuthException("서명시 에러가 발생함");
		}
	}

	/**
	 * ECDSA SHA256 전자서명을 검증한다.
	 * 
	 * @param data 원문 데이터
	 * @param sign 서명 값
	 * @param publicKey 공개키
	 * @return 검증 결과 (true/false)
	 * @throws AuthException
	 */
	public static boolean verify (byte[] data, byte[] sign, PublicKey publicKey) throws AuthException {
		try {
			Signature signature = Signature.getInstance("SHA256withECDSA", "SC");
			signature.initVerify(publicKey);
			signature.update(data);
			// A signature that does not match returns false. A badly encoded signature or an
			// unusable key ends in the catch and becomes AuthException.
			return signature.verify(sign);
		}
		catch (Exception e) { 
			e.printStackTrace();
			throw new AuthException("서명 검증시 에러가 발생함");
		}
	}
	
	public static void main(String args[]) throws Exception {
	
		// Each pass signs with a fresh key, converts DER to raw and back, extracts and rebuilds
		// the public key, then verifies. Only failures are printed, with both signature lengths.
		for (int i = 0; i < 1000; i++) {
			KeyPair keyPair = SECP256R1.generateKey();
			
			byte[] sign = SECP256R1.sign("normal".getBytes("UTF-8"), keyPair.getPrivate());

					byte[] raw = SECP256R1.getRawSignature(sign);
					byte[] sign2 = SECP256R1.getDEREncodedSignature(raw);
					
					raw = SECP256R1.getRawPublicKey(keyPair.getPublic().getEncoded());
					PublicKey pubKey = SECP256R1.getPublicKeyfromRaw(raw);
					boolean result = SECP256R1.verify("normal".getBytes("UTF-8"), sign2, pubKey);
					
					if (result == false)
						System.out.println("FALSE = " + sign.length + ":" + sign2.length);
		}

		System.out.println("DONE");
	}
}
