/*
 * Converts secp256k1 ECDSA keys and signatures between the provider's encoded forms and
 * fixed-length raw byte layouts, and signs and verifies data with SHA-256 ECDSA. Every operation
 * uses the SpongyCastle provider under the name "SC", which the static block registers when the
 * class loads, so callers need no setup call first. Raw signatures are 64 bytes, r followed by s,
 * and raw public keys are points starting with the byte 4. The main method chains the converters
 * in a round trip: sign, DER to raw, raw back to DER, encoded public key to raw and back to a key,
 * then verify.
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
import java.security.spec.AlgorithmParameterSpec;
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

/**
 * SECP256K1 알고리즘 관련 키 생성/서명/검증 서비스 제공.
 */
public class SECP256K1 {

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Field
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String ECPublicKey_OID = "1.2.840.10045.2.1";
    /**
     * Both identifiers are compared as dotted strings against the algorithm identifier of an
     * encoded public key in getRawPublicKey. The first names the elliptic-curve public key type
     * and the second names the secp256k1 curve.
     */
    public static final String SECP256k1_OID = "1.3.132.0.10";

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Static-Initialize
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // SpongyCastle 프로바이더("SC")를 최우선 순위로 등록
    static {
        // Every getInstance call below asks for "SC" by name, so this provider has to be installed
        // before those calls; the static block guarantees that at class load.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Static-Method
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    protected static KeyPair generateKey() throws AuthException {
        try {
            // The curve parameters come from the named-curve table, and keys are drawn with a
            // SHA1PRNG SecureRandom. Any failure, including an unknown algorithm or provider, is
            // printed and rethrown as AuthException.
            KeyPairGenerator g = KeyPairGenerator.getInstance("ECDSA", "SC");
            ECParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec("secp256k1");
            g.initialize((AlgorithmParameterSpec) ecSpec, SecureRandom.getInstance("SHA1PRNG"));
            KeyPair pair = g.generateKeyPair();
            return pair;
        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException("키 생성시 에러가 발생함");
        }
    }

    /**
     * Raw 서명 바이트 배열로부터 DER인코딩된 서명 값 생성
     *
     * @param raw Raw 서명 바이트 배열
     * @return DER인코딩된 서명 값
     * @throws AuthException 작업 도중 예외 발생시
     */
    public static byte[] getDEREncodedSignature(byte[] raw) throws AuthException {
        // Only the first 64 bytes are read. Bytes 0 to 31 are r and bytes 32 to 63 are s, each
        // big-endian, and anything after them is ignored.
        if (raw == null || raw.length < 64)
            throw new AuthException("Raw 서명으로부터 DER 인코딩된 서명 생성시 에러 발생");

        byte[] r = new byte[32];
        byte[] s = new byte[32];
        System.arraycopy(raw, 0, r, 0, r.length);
        System.arraycopy(raw, 32, s, 0, s.length);

        // Signum 1 keeps each half non-negative even when its top bit is set, so a first byte of
        // 0x80 still gives a positive r.
        BigInteger rbi = new BigInteger(1, r);
        BigInteger sbi = new BigInteger(1, s);

        // ASN1Integer adds a leading zero byte when the top bit is set, so the output length
        // varies. Two 32-byte values with high bits set give 2 + 35 + 35 = 72 bytes, and smaller
        // values give fewer.
        ASN1EncodableVector derVector = new ASN1EncodableVector();
        derVector.add(new ASN1Integer(rbi));
        derVector.add(new ASN1Integer(sbi));
        byte[] derEncoded = null;
        try {
            derEncoded = new DERSequence(derVector).getEncoded("DER");
        } catch (IOException e) {
            e.printStackTrace();
            throw new AuthException("Raw 서명으로부터 DER 인코딩된 서명 생성시 에러 발생");
        }
        return derEncoded;
    }

    /**
     * 인코딩된 개인키 바이트 배열로부터 개인키 생성
     *
     * @param encodedPrivateKey 인코딩된 개인키 바이트 배열
     * @return 개인키.
     * @throws AuthException
     */
    public static PrivateKey getPrivateKey(byte[] encodedPrivateKey) throws AuthException {
        PrivateKey privateKey = null;
        try {
            // The input must be a PKCS#8 encoding, the form PrivateKey.getEncoded returns for
            // these keys. Parse errors surface as AuthException.
            KeyFactory kf = KeyFactory.getInstance("ECDSA", "SC");
            PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(encodedPrivateKey);
            privateKey = kf.generatePrivate(ks);
        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException("인코딩된 개인키 바이트 배열로부터 개인키 생성시 에러가 발생함");
        }
        return privateKey;
    }

    /**
     * Raw 공개키 바이트 배열로부터 공개키 생성
     *
     * @param raw Raw 공개키 바이트 배열
     * @return 공개키
     * @throws AuthException 작업 수행 중 예외 발생시
     */
    public static PublicKey getPublicKeyfromRaw(byte[] raw) throws AuthException {
        // A first byte of 4 marks an uncompressed SEC1 point, which is 0x04 followed by X and then
        // Y.
        if (raw == null || raw[0] != 4)
            throw new AuthException("Raw 바이트 배열로부터 공개키 생성시 에러가 발생함");

        KeyFactory kf = null;
        try {
            kf = KeyFactory.getInstance("ECDSA", "SC");
        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException("Raw 바이트 배열로부터 공개키 생성시 에러가 발생함");
        }
        ECParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec("secp256k1");
        // decodePoint reads X and Y against the secp256k1 curve, and the key spec wraps the point
        // together with those same parameters.
        ECPoint point = ecSpec.getCurve().decodePoint(raw);
        ECPublicKeySpec pubSpec = new ECPublicKeySpec(point, ecSpec);
        ECPublicKey pub = null;
        try {
            pub = (ECPublicKey) kf.generatePublic(pubSpec);
        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException("Raw 바이트 배열로부터 공개키 생성시 에러가 발생함");
        }

        return pub;
    }

    /**
     * DER 인코딩된 바이트 배열로부터 Raw 공개키 생성
     *
     * @param derEncoded Der 인코딩 된 공개키 바이트 배열
     * @return Raw 공개키
     * @throws AuthException 작업수행중 발생한 예외
     */
    public static byte[] getRawPublicKey(byte[] derEncoded) throws AuthException {

        // The input is expected to have SubjectPublicKeyInfo shape: a SEQUENCE holding an
        // algorithm SEQUENCE of two OIDs, followed by a BIT STRING carrying the point. Each check
        // below rejects a different deviation with the same AuthException.
        ASN1Sequence seq = null;
        try {
            seq = (ASN1Sequence) ASN1Primitive.fromByteArray(derEncoded);
        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException("DER 인코딩된 바이트 배열로부터 Raw 공개키 생성시 에러가 발생함");
        }
        if (!(seq.getObjectAt(0) instanceof ASN1Sequence) || !(seq.getObjectAt(1) instanceof DERBitString))
            throw new AuthException("DER 인코딩된 바이트 배열로부터 Raw 공개키 생성시 에러가 발생함");

        ASN1Sequence subSeq = (ASN1Sequence) seq.getObjectAt(0);
        if (!(subSeq.getObjectAt(0) instanceof ASN1ObjectIdentifier))
            throw new AuthException("DER 인코딩된 바이트 배열로부터 Raw 공개키 생성시 에러가 발생함");

        ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) subSeq.getObjectAt(0);
        if (!oid.toString().equals(ECPublicKey_OID))
            throw new AuthException("DER 인코딩된 바이트 배열로부터 Raw 공개키 생성시 에러가 발생함");

        // The second OID names the curve, so a key on any other curve is rejected even when its
        // outer type matches.
        oid = (ASN1ObjectIdentifier) subSeq.getObjectAt(1);
        if (!oid.toString().equals(SECP256k1_OID))
            throw new AuthException("DER 인코딩된 바이트 배열로부터 Raw 공개키 생성시 에러가 발생함");

        DERBitString bit = (DERBitString) seq.getObjectAt(1);
        // The bit string contents are returned as they are, in the point form that main passes
        // back into getPublicKeyfromRaw.
        byte[] raw = bit.getBytes();

        return raw;
    }

    /**
     * DER인코딩된 서명 값으로부터 Raw 서명 값 생성
     *
     * @param derEncoded DER인코딩된 서명 값
     * @return Raw 서명 값
     * @throws AuthException 작업 도중 예외 발생시
     */
    public static byte[] getRawSignature(byte[] derEncoded) throws AuthException {
        ASN1Sequence seq = null;
        try {
            seq = (ASN1Sequence) ASN1Primitive.fromByteArray(derEncoded);
        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException("DER인코딩된 서명 값으로부터 Raw 서명 값 생성 중 에러가 발생함");
        }

        // Both values come back as signed big-endian arrays. A 32-byte value with its top bit set
        // therefore becomes 33 bytes with a leading zero, which is why 33 is the length limit
        // below.
        BigInteger r = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
        BigInteger s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();

        byte[] r_byte = r.toByteArray();
        byte[] s_byte = s.toByteArray();

        // Shorter values are right-aligned and their left bytes stay zero. An r of 31 bytes is
        // copied to offsets 1 to 31, while a 33-byte r starting with 0 drops that byte and fills
        // offsets 0 to 31.
        byte[] raw = new byte[64];

        if (r_byte.length > 33 || s_byte.length > 33)
            throw new AuthException("DER인코딩된 서명 값으로부터 Raw 서명 값 생성 중 에러가 발생함");

        // 부호 바이트(0x00)는 제외하고 각 32바이트 영역에 오른쪽 정렬
        if (r_byte[0] == 0)
            System.arraycopy(r_byte, 1, raw, 32 - (r_byte.length - 1), r_byte.length - 1);
        else
            System.arraycopy(r_byte, 0, raw, 32 - r_byte.length, r_byte.length);

        // s fills the second half the same way. For example, a 32-byte s without a leading zero
        // lands at offset 32 + 32 - 32 = 32.
        if (s_byte[0] == 0)
            System.arraycopy(s_byte, 1, raw, 32 + 32 - (s_byte.length - 1), s_byte.length - 1);
        else
            System.arraycopy(s_byte, 0, raw, 32 + 32 - s_byte.length, s_byte.length);

        return raw;
    }

    /**
     * Runs 1000 fresh key pairs through the full round trip. It prints a line only when verifying
     * the rebuilt DER signature fails, showing the original and rebuilt lengths, and then prints
     * DONE.
     */
    public static void main(String[] args) throws Exception {
        for (int i = 0; i < 1000; i++) {
            KeyPair keyPair = generateKey();
            byte[] sign = sign("normal".getBytes("UTF-8"), keyPair.getPrivate());
            byte[] raw = getRawSignature(sign);
            byte[] der = getDEREncodedSignature(raw);
            byte[] rawPublic = getRawPublicKey(keyPair.getPublic().getEncoded());
            PublicKey publicKey = getPublicKeyfromRaw(rawPublic);
            if (!verify("normal".getBytes("UTF-8"), der, publicKey)) {
                System.out.println("FALSE = " + sign.length + ":" + der.length);
            }
        }

        System.out.println("DONE");
    }

    /**
     * Hashes the data with SHA-256 and signs the digest. The provider returns the signature
     * DER-encoded, which is why getRawSignature is needed to get the 64-byte form.
     */
    public static byte[] sign(byte[] data, PrivateKey privateKey) throws AuthException {
        byte[] sign = null;
        try {
            java.security.Signature ecdsa = java.security.Signature.getInstance("SHA256withECDSA", "SC");
            ecdsa.initSign(privateKey);
            ecdsa.update(data);
            sign = ecdsa.sign();
        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException("서명시 에러가 발생함");
        }
        return sign;
    }

    /**
     * Expects a DER signature, so a raw 64-byte signature must first go through
     * getDEREncodedSignature. A mismatch returns false, while exceptions thrown by the provider
     * are wrapped in AuthException.
     */
    public static boolean verify(byte[] data, byte[] sign, PublicKey publicKey) throws AuthException {
        boolean verify;
        try {
            java.security.Signature ecdsa = java.security.Signature.getInstance("SHA256withECDSA", "SC");
            ecdsa.initVerify(publicKey);
            ecdsa.update(data);
            verify = ecdsa.verify(sign);
        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException("서명 검증시 에러가 발생함");
        }
        return verify;
    }
}
