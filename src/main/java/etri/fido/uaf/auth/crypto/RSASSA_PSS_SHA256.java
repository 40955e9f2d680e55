/*
 * Converts RSA public keys, private keys and RSASSA-PSS signatures between the byte forms used by
 * the UAF code and JCA objects, and signs and verifies with SHA-256 PSS through the provider
 * registered as "SC". The raw public key form is a 256-byte unsigned modulus followed by the
 * exponent bytes. getRawPublicKey builds it from an X.509 SubjectPublicKeyInfo, and
 * getPublicKeyfromRaw reads it back. The DER signature form is the 256-byte raw signature inside
 * an OCTET STRING. Caught exceptions are printed and turned into null or false instead of being
 * thrown.
 */
package etri.fido.uaf.auth.crypto;

import etri.fido.uaf.util.Base64Helper;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.pkcs.RSAPublicKey;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;

public class RSASSA_PSS_SHA256 {

    /**
     * The rsaEncryption OID. getRawPublicKey returns null for any key whose AlgorithmIdentifier
     * carries a different OID.
     */
    public static final String RSA_OID = "1.2.840.113549.1.1.1";

    /**
     * Splits the raw form into the first 256 bytes as modulus and the rest as exponent, both read
     * as unsigned big-endian. For example, 259 bytes give a 256-byte modulus and a 3-byte exponent
     * such as 01 00 01, which is 65537.
     */
    public static PublicKey getPublicKeyfromRaw(byte[] raw) {

        // Security.addProvider does nothing when a provider of that name is already installed, so
        // repeated calls leave one registration.
        Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());
        // Below 257 bytes there is no room for the 256-byte modulus plus at least one exponent
        // byte.
        if(raw == null || raw.length < 257) return null;

        // raw layout: 256-byte modulus followed by the exponent
        byte[] nArr = new byte[256];
        byte[] eArr = new byte[raw.length - 256];

        System.arraycopy(raw, 0, nArr, 0, nArr.length);
        System.arraycopy(raw, nArr.length, eArr, 0, eArr.length);

        // Signum 1 keeps a leading byte of 0x80 or more from being read as a negative number.
        BigInteger n = new BigInteger(1, nArr);
        BigInteger e = new BigInteger(1, eArr);

        RSAPublicKeySpec rsaSpec = new RSAPublicKeySpec(n,e);

        // Stays null when the factory lookup or key generation fails, because the catch blocks
        // only print.
        PublicKey rsaPubKey = null; 

        try {
            KeyFactory kf = KeyFactory.getInstance("RSA", "SC");
            rsaPubKey = kf.generatePublic(rsaSpec);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e1) {
            e1.printStackTrace();
        } catch (InvalidKeySpecException e2) {
            e2.printStackTrace();
        }

        return rsaPubKey;
    }

    /**
     * Checks that the outer SEQUENCE holds an AlgorithmIdentifier SEQUENCE and a BIT STRING and
     * that the OID is rsaEncryption. It then parses the bit string's contents as a two-INTEGER
     * RSAPublicKey and packs it into the raw modulus|exponent form. Returns null when a check
     * fails or parsing throws IOException.
     */
    public static byte[] getRawPublicKey(byte[] derEncoded) {
        ASN1Sequence seq;
        ASN1Sequence s;
        DERBitString ne;
        ASN1InputStream aIn = null;    
        Object obj = null;    
        ASN1Sequence sobj;

        Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());

        try
        {
            seq = (ASN1Sequence)ASN1Primitive.fromByteArray(derEncoded);
        	if(!(seq.getObjectAt(0) instanceof ASN1Sequence)) return null;
        	if(!(seq.getObjectAt(1) instanceof DERBitString)) return null;
        	s = (ASN1Sequence)seq.getObjectAt(0);
        	
        	if(!(s.getObjectAt(0) instanceof ASN1ObjectIdentifier)) return null;

        	ASN1ObjectIdentifier algOid = (ASN1ObjectIdentifier)s.getObjectAt(0);

        	if(!algOid.toString().equals(RSA_OID)) return null;
        	
        	ne = (DERBitString)seq.getObjectAt(1);

            // The BIT STRING's bytes are themselves a DER SEQUENCE of modulus and exponent, so
            // they are parsed a second time.
            aIn = new ASN1InputStream(ne.getBytes());

            try {
                obj = aIn.readObject();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }            
            finally {
                // Runs on both the success path and the failed-read path, so the stream is closed
                // either way.
                try{
                    aIn.close();
                }catch(IOException e){}
            }

            if(!(obj instanceof ASN1Sequence)) return null;
            // Exactly two elements are expected, modulus then public exponent. Anything else is
            // rejected before the casts below.
            if(((ASN1Sequence)obj).size() != 2) return null;

            if(!(((ASN1Sequence)obj).getObjectAt(0) instanceof ASN1Integer)) return null;
            if(!(((ASN1Sequence)obj).getObjectAt(1) instanceof ASN1Integer)) return null;

            sobj = (ASN1Sequence)obj;

            ASN1Integer n = (ASN1Integer)sobj.getObjectAt(0);
            ASN1Integer e = (ASN1Integer)sobj.getObjectAt(1);            

            BigInteger N = n.getPositiveValue();
            BigInteger E = e.getPositiveValue();

            // toByteArray uses two's complement, so a 2048-bit modulus with its top bit set comes
            // out as 257 bytes with a leading 0x00 sign byte.
            byte [] nArr = N.toByteArray();
            byte [] eArr = E.toByteArray();

            // The length is 256 for the modulus plus the exponent's own length, for example 256 +
            // 3 = 259 for exponent 65537.
            byte[] raw = new byte[256 + eArr.length];
            // Dropping the sign byte leaves exactly 256 modulus bytes. The else branch copies the
            // first 256 bytes as they are, which presumes a 2048-bit modulus.
            if(nArr.length == 257 && nArr[0] == 0) {
                System.arraycopy(nArr,  1,  raw,  0,  256);
                System.arraycopy(eArr,  0,  raw,  256,  eArr.length);
            } else {
                System.arraycopy(nArr,  0,  raw,  0,  256);
                System.arraycopy(eArr,  0,  raw,  256,  eArr.length);
            }
            return raw;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * X.509 SubjectPublicKeyInfo 공개키에서 DER 인코딩된 RSAPublicKey (modulus, exponent)를 꺼낸다.
     */
    public static byte[] getDerPublicKey(byte[] x509Encoded) {
        try {
            // parsePublicKey decodes the bit string contents, and re-encoding that as DER gives
            // the bare RSAPublicKey SEQUENCE without the AlgorithmIdentifier wrapper. Any failure
            // gives null.
            return SubjectPublicKeyInfo.getInstance(x509Encoded).parsePublicKey().getEncoded("DER");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * DER 인코딩된 RSAPublicKey로부터 공개키를 생성한다.
     */
    public static PublicKey getPublicKeyfromDer(byte[] der) {
        try {
            RSAPublicKey key = RSAPublicKey.getInstance(der);
            // Asks for provider "SC" without registering it, so a registering method of this class
            // must already have run in this JVM. Otherwise the lookup throws and null is returned.
            return KeyFactory.getInstance("RSA", "SC").generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only exactly 256 bytes are accepted; any other length gives null. For example, 256 bytes
     * encode as 04 82 01 00 followed by the signature, 260 bytes in all.
     */
    public static byte[] getDEREncodedSignature(byte[] raw) {
        if(raw == null || raw.length != 256) return null;

        DEROctetString sign = new DEROctetString(raw);

        try {
            return sign.getEncoded();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reverses getDEREncodedSignature by parsing the bytes and returning the OCTET STRING
     * contents. Returns null when parsing throws IOException.
     */
    public static  byte[] getRawSignature(byte[] derEncoded) {
        DEROctetString sign = null;
        try {
            sign = (DEROctetString)ASN1Primitive.fromByteArray(derEncoded);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return sign.getOctets();
    }

    /**
     * Produces a 2048-bit pair, whose 256-byte signatures and moduli match the sizes the raw forms
     * above expect. Returns null when the provider or random source is unavailable.
     */
    protected static KeyPair generateKey() {

        Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SC");
            g.initialize(2048, SecureRandom.getInstance("SHA1PRNG"));

            return g.generateKeyPair();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Decodes a PKCS#8 private key. Returns null on a bad encoding or a missing provider.
     */
    public static PrivateKey getPrivateKey(byte[] encodedPrivateKey) {
        Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());

        try {
            KeyFactory kf = KeyFactory.getInstance("RSA", "SC");

            PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(encodedPrivateKey);

            return kf.generatePrivate(ks);
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the raw signature, or null on any caught failure.
     */
    public static byte[] sign(byte[] data, PrivateKey privateKey) {

        Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());

        try {
            Signature signature = Signature.getInstance("SHA256withRSA/PSS", "SC");
            // Uses MGF1 with SHA-256, a 32-byte salt equal to the SHA-256 digest size, and trailer
            // field 1. verify sets the identical parameters, and a mismatch between the two would
            // make valid signatures fail.
            signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"), 32, 1) );
            signature.initSign(privateKey);
            signature.update(data);

            return signature.sign();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Any caught failure, such as an unusable key, returns false, so the caller sees it the same
     * way as a signature that does not match.
     */
    public static boolean verify(byte[] data, byte[] sign, PublicKey publicKey) {
        Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());

        try {
            Signature signature = Signature.getInstance("SHA256withRSA/PSS", "SC");
            signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"), 32, 1) );

            signature.initVerify(publicKey);
            signature.update(data);

            return signature.verify(sign);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Closing the PEM writer flushes its buffer into the StringWriter before the text is read.
     */
    private static String toPEM(PublicKey pubKey) throws IOException {
        java.io.StringWriter sw = new java.io.StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(sw);                
        pemWriter.writeObject(pubKey);
        pemWriter.close();
        return sw.toString();         
    }

    /**
     * Self-check. It converts a fixed encoded key to raw form and back. Then, ten times, it
     * generates a key, signs, round-trips the signature through DER and the public key through the
     * raw form, and prints FALSE for any verification that fails.
     */
    public static void main(String[] args) throws Exception {
       
        String pem = "MIIBITANBgkqhkiG9w0BAQEFAAOCAQ4AMIIBCQKCAQAmkw+OMeQvgo8FEugiEUvzEArQyPx+6ex3Cyq2jn72TMGKSvFWTWOqU2cyvkQT72+D8FENlyW2BxTOM+sR1C/INhuFjM2eP0xKwzazbW9JOoQKn4a70TYItlXRbxTT2nakJDvi2404RBZ0cTzGAuPYpod8BhvQVL/k2BrMt1luJuvgA6hSazc7BjbcbV0JwT6GhkL0kuNGcLZqQLzBIu1Mcb0FoqZotElfNPS64RE11dpbkuay6bI7LBqMR85JHvtnRGsFMo13/5YKlh1d+NhLeYrg6gJGnE3Pu2GEAuJVjDa9cKMYuUjsz4yJepV3r2Cqe4j0QQNiuy7wc+0jwN/TAgMBAAE=";
        byte[] arrPub = Base64Helper.decode(pem);
        byte[] arrRaw = getRawPublicKey(arrPub);
        PublicKey pubKey = getPublicKeyfromRaw(arrRaw);
        
        int i = 0;
        for(i = 0; i < 10; i++ ) {
            KeyPair keyPair = generateKey();

            byte[] rawSign = sign("normal".getBytes("UTF-8") , keyPair.getPrivate());
            byte[] sign = getDEREncodedSignature(rawSign);

            // After this line, sign again holds the raw signature, the form verify takes.
            sign = getRawSignature(sign);
            byte[] rawPub = getRawPublicKey(keyPair.getPublic().getEncoded());

            pubKey = getPublicKeyfromRaw(rawPub);

            if(!verify("normal".getBytes("UTF-8") , sign, pubKey)) System.out.println("FALSE");
        }
        System.out.println("DONE");
    }
}
