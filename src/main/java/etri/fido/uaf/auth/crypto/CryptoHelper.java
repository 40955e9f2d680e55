/*
 * Static cryptographic utilities for the authenticator: AES-CBC wrapping of data under a 32-byte
 * wrap key, random byte generation, key pair creation and key decoding, PEM and X.509 conversion,
 * SHA-256 hashing and HMAC, and signing and verification. The key and signature methods dispatch
 * on a FIDO registry signing-algorithm code, routing the Raw and DER variants of SECP256R1,
 * SECP256K1 and RSASSA-PSS to matching helper classes, and throw AuthException for any other code.
 * encryptwithWrapKey and decryptwithWrapKey share one layout, a 16-byte IV followed by ciphertext,
 * so the output of one is the input of the other. JCA failures are printed and rethrown as
 * AuthException.
 */
package etri.fido.uaf.auth.crypto;

import etri.fido.uaf.auth.common.AuthException;
import etri.fido.uaf.metadata.Registry;
import etri.fido.uaf.util.Base64URLHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;

public class CryptoHelper {
	
	static {
		// Runs once when the class is first loaded, registering the SpongyCastle provider at top
		// priority so lookups without a named provider prefer it and the provider named "SC" is
		// available to code that asks for it by name.
		Security.insertProviderAt(new BouncyCastleProvider() , 1);
	}
	
	/**
	 * Reverses encryptwithWrapKey, so data must begin with the 16-byte IV. Example: 48 bytes in
	 * gives the IV from bytes 0-15, and the remaining 32 ciphertext bytes decrypt and unpad to the
	 * original plaintext, such as 20 bytes. A wrong key, bad padding or input shorter than 16
	 * bytes all end in AuthException, because the failing doFinal call sits inside the try.
	 */
	public static byte[] decryptwithWrapKey(byte[] baWrapKey, byte[] data) throws AuthException {
		
		// The key length selects the AES variant: a 32-byte key from generateWrapKey gives
		// AES-256, and a length AES does not accept fails at cipher.init inside the try.
		SecretKey aESKey = new SecretKeySpec(baWrapKey, 0, baWrapKey.length, "AES");
        
		byte[] IV = Arrays.copyOf(data, 16);	// encryptwithWrapKey 가 암호문 앞에 붙인 IV
		IvParameterSpec params = new IvParameterSpec(IV);
		
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, aESKey, params);
			// Only the bytes after the IV are decrypted, and the returned array is the unpadded
			// plaintext.
			byte[] encryptedData = cipher.doFinal(data, IV.length, data.length - IV.length);
			return encryptedData;
		} catch (Exception e) {
			e.printStackTrace();
			throw new AuthException("WrapKey로 데이타를 복호화하는데 실패함");
		}
	}
	
	/**
	 * Encrypts with AES-CBC and PKCS5 padding under a fresh random IV and returns the IV followed
	 * by the ciphertext. Example: 20 bytes of data pad to 32 ciphertext bytes, so the result is 16
	 * + 32 = 48 bytes; empty data still yields one 16-byte padding block, 32 bytes in all.
	 */
	public static byte[] encryptwithWrapKey(byte[] baWrapKey, byte[] data) throws AuthException {
		
		SecretKey aESKey = new SecretKeySpec(baWrapKey, 0, baWrapKey.length, "AES");
        
		byte[] IV = new byte[16];	// 메시지마다 새 IV, 암호문 앞에 붙인다
		// generateRandom is called before the try, so its own AuthException propagates unchanged
		// rather than being replaced by the encryption error.
		generateRandom(IV);
		IvParameterSpec params = new IvParameterSpec(IV);
		
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, aESKey, params);
			byte[] encryptedData = cipher.doFinal(data);
			// copyOf sizes the result for both parts with the IV already at the front; arraycopy
			// then places the ciphertext starting at offset 16.
			byte[] ivAndData = Arrays.copyOf(IV, IV.length + encryptedData.length);
			System.arraycopy(encryptedData, 0, ivAndData, IV.length, encryptedData.length);
			return ivAndData;
		} catch (Exception e) {
			e.printStackTrace();
			throw new AuthException("WrapKey로 데이타를 암호화하는데 실패함");
		}
	}
	
	/**
	 * Creates a new key pair for the scheme behind signAlgorithm; the Raw and DER codes of one
	 * scheme share the same generator. Unknown codes throw AuthException without a message.
	 */
	public static KeyPair generateKeyPair(short signAlgorithm)  throws AuthException {
		KeyPair keyPair = null;	
		switch(signAlgorithm) {
		case Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_Raw:
		case Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_DER:
			keyPair = SECP256R1.generateKey();
			break;
		case Registry.UAF_Alg_Sign_RSASSA_PSS_SHA256_Raw:
		case Registry.UAF_Alg_Sign_RSASSA_PSS_SHA256_DER:
			keyPair = RSASSA_PSS_SHA256.generateKey();
			break;
		case Registry.UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_Raw:
		case Registry.UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_DER:
			keyPair = SECP256K1.generateKey();
			break;
		default:
			throw new AuthException();
		}
		return keyPair;
	}

	
	/**
	 * Fills the caller's array in place from a new SHA1PRNG SecureRandom, so the array length sets
	 * how many bytes are produced and a zero-length array is left unchanged. Only a missing
	 * SHA1PRNG algorithm raises AuthException.
	 */
	public static void generateRandom(byte[] baRandom) throws AuthException {
		 
		SecureRandom random = null;
		try {
			random = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			throw new AuthException("Random 넘버 생성에 실패함");
		}
		
		random.nextBytes(baRandom);
	}
	
	/**
	 * Returns 32 fresh random bytes from its own SHA1PRNG instance, matching generateRandom on a
	 * 32-byte array but with a token-specific error message.
	 */
	public static byte[] generateUserVerificationToken() throws AuthException {
		
		SecureRandom random = null;
		try {
			random = SecureRandom.getInstance("SHA1PRNG");
			byte[] uvToken = new byte[32];
			random.nextBytes(uvToken);
			return uvToken;
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			throw new AuthException("사용자 검증 토큰 생성에 실패함");
		}
	}
	
	/**
	 * Produces 32 random bytes for use as an AES-256 wrap key by encryptwithWrapKey and
	 * decryptwithWrapKey; the SecretKeySpec round trip through getEncoded returns those same raw
	 * bytes.
	 */
	public static byte[] generateWrapKey() throws AuthException {
		
		byte[] keyData = new byte[32];
		generateRandom(keyData);
		SecretKey aESKey = new SecretKeySpec(keyData, "AES");
		byte[] baAESKey = aESKey.getEncoded();
 		return baAESKey;
	}
		
	/**
	 * Serializes the public key as PEM text into an in-memory StringWriter. Closing the writer in
	 * finally flushes its buffered output into sw, which must happen before sw.toString reads it;
	 * an error on close is only printed.
	 */
	public static String getPEMString(PublicKey pubKey) throws AuthException
	{
	   StringWriter sw = new StringWriter();
       JcaPEMWriter pemWriter = new JcaPEMWriter(sw); 
       try {
		pemWriter.writeObject(pubKey);
	   } catch (IOException e) {
		e.printStackTrace();
		throw new AuthException("PEM 포맷 문자열 변환에 실패함");
	} finally {
		try {
			pemWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	   return sw.toString();
	}
	
	/**
	 * Works like the public-key overload but writes the certificate's PEM block, relying on the
	 * same close-before-read order.
	 */
	public static String getPEMString(X509Certificate certificate) throws AuthException
	{
	   StringWriter sw = new StringWriter();
       JcaPEMWriter pemWriter = new JcaPEMWriter(sw); 
       try {
		pemWriter.writeObject(certificate);
	   } catch (IOException e) {
		e.printStackTrace();
		throw new AuthException("PEM 포맷 문자열 변환에 실패함");
	} finally {
		try {
			pemWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	   return sw.toString();
	}

	/**
	 * Decodes an encoded private key with the helper for the scheme behind signAlgorithm; the Raw
	 * and DER codes of one scheme share a decoder.
	 */
	public static PrivateKey getPrivateKeyfromBytes(byte[] encodedPrivateKey, short signAlgorithm) throws AuthException {
		PrivateKey privateKey = null;

		switch (signAlgorithm) {
		case Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_Raw:
		case Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_DER:
			privateKey = SECP256R1.getPrivateKey(encodedPrivateKey);
			break;
		case Registry.UAF_Alg_Sign_RSASSA_PSS_SHA256_Raw:
		case Registry.UAF_Alg_Sign_RSASSA_PSS_SHA256_DER:
			privateKey = RSASSA_PSS_SHA256.getPrivateKey(encodedPrivateKey);
			break;
		case Registry.UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_Raw:
		case Registry.UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_DER:
			privateKey = SECP256K1.getPrivateKey(encodedPrivateKey);
			break;
		default:
			throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");		
		}
		return privateKey;
	}
	
	/**
	 * Encodes a public key in the requested FIDO key format. The signing algorithm picks the
	 * scheme helper, and publicKeyFormat picks the encoding. Raw formats start from getEncoded and
	 * reduce it through the helper. The ECC DER format returns getEncoded unchanged, and the RSA
	 * DER format passes it through the RSA helper. A key format from the wrong family, such as an
	 * RSA format with a SECP256R1 code, throws AuthException.
	 */
	public static byte[] getPublicKeyBytesfromPublicKey(PublicKey publicKey, short publicKeyFormat, short signAlgorithm) throws AuthException {
		byte[] derKeys = null;
		byte[] baPublicKey = null;
		switch(signAlgorithm) {
		case Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_Raw:
		case Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_DER:
				if(publicKeyFormat == Registry.UAF_Alg_Key_ECC_X962_Raw) {
				      derKeys = publicKey.getEncoded();
				      baPublicKey = SECP256R1.getRawPublicKey(derKeys);
				}else if(publicKeyFormat == Registry.UAF_Alg_Key_ECC_X962_DER) {
					   baPublicKey = publicKey.getEncoded();
				}else {
					throw new AuthException("공개키 포맷이 FIDO에서 정의되지 않은 것임");
				}
				break;
		case Registry.UAF_Alg_Sign_RSASSA_PSS_SHA256_Raw:
		case Registry.UAF_Alg_Sign_RSASSA_PSS_SHA256_DER:
				if(publicKeyFormat == Registry.UAF_Alg_Key_RSA_2048_PSS_Raw) {
				      derKeys = publicKey.getEncoded();
				      baPublicKey = RSASSA_PSS_SHA256.getRawPublicKey(derKeys);
				}else if(publicKeyFormat == Registry.UAF_Alg_Key_RSA_2048_PSS_DER) {
					  baPublicKey = RSASSA_PSS_SHA256.getDerPublicKey(publicKey.getEncoded());
				}else {
					throw new AuthException("공개키 포맷이 FIDO에서 정의되지 않은 것임");
				}
				break;
		case Registry.UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_Raw:
		case Registry.UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_DER:
				if(publicKeyFormat == Registry.UAF_Alg_Key_ECC_X962_Raw) {
				      derKeys = publicKey.getEncoded();
				      baPublicKey = SECP256K1.getRawPublicKey(derKeys);
				}else if(publicKeyFormat == Registry.UAF_Alg_Key_ECC_X962_DER) {
					   baPublicKey = publicKey.getEncoded();
				}else {
					throw new AuthException("공개키 포맷이 FIDO에서 정의되지 않은 것임");
				}
				break;
		default:
			throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");
		}
		return baPublicKey;
	}
	
	/**
	 * Inverse of getPublicKeyBytesfromPublicKey. For both EC curves every path ends at
	 * getPublicKeyfromRaw, with DER input first reduced to raw bytes by the curve helper; RSA uses
	 * separate raw and DER decoders. A mismatched format or an unknown algorithm throws
	 * AuthException.
	 */
	public static PublicKey getPublicKeyfromBytes(byte[] baPublicKey, short publicKeyFormat, short signAlgorithm) throws AuthException {
		PublicKey publicKey = null;
		byte[] rawBytes;
		switch (signAlgorithm) {
		case Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_Raw:
		case Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_DER:
			if(publicKeyFormat == Registry.UAF_Alg_Key_ECC_X962_Raw) {
				publicKey = SECP256R1.getPublicKeyfromRaw(baPublicKey);
			}else if(publicKeyFormat == Registry.UAF_Alg_Key_ECC_X962_DER) {
				rawBytes = SECP256R1.getRawPublicKey(baPublicKey);
				publicKey = SECP256R1.getPublicKeyfromRaw(rawBytes);
			}else {
				throw new AuthException("공개키 포맷이 FIDO에서 정의되지 않은 것임");
			}
			break;
		case Registry.UAF_Alg_Sign_RSASSA_PSS_SHA256_Raw:
		case Registry.UAF_Alg_Sign_RSASSA_PSS_SHA256_DER:
				if(publicKeyFormat == Registry.UAF_Alg_Key_RSA_2048_PSS_Raw) {
				      publicKey = RSASSA_PSS_SHA256.getPublicKeyfromRaw(baPublicKey);
				}else if(publicKeyFormat == Registry.UAF_Alg_Key_RSA_2048_PSS_DER) {
					  publicKey = RSASSA_PSS_SHA256.getPublicKeyfromDer(baPublicKey);
				}else {
					throw new AuthException("공개키 포맷이 FIDO에서 정의되지 않은 것임");
				}
				break;
		case Registry.UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_Raw:
		case Registry.UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_DER:
			if(publicKeyFormat == Registry.UAF_Alg_Key_ECC_X962_Raw) {
				publicKey = SECP256K1.getPublicKeyfromRaw(baPublicKey);
			}else if(publicKeyFormat == Registry.UAF_Alg_Key_ECC_X962_DER) {
				rawBytes = SECP256K1.getRawPublicKey(baPublicKey);
				publicKey = SECP256K1.getPublicKeyfromRaw(rawBytes);
			}else {
				throw new AuthException("공개키 포맷이 FIDO에서 정의되지 않은 것임");
			}
			break;
		default:
			throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");		
		}
		return publicKey;
	}
	
	
	
	/**
	 * Parses a single certificate from baCert with the platform X.509 CertificateFactory, and any
	 * parse failure becomes AuthException.
	 */
	public static X509Certificate getX509Certificate(byte[] baCert) throws AuthException {
		
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			
			InputStream in = new ByteArrayInputStream(baCert);

			X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
			
			return cert;
		} catch (CertificateException e) {
			
			e.printStackTrace();
			throw new AuthException("인증서 바이트 배열로부터 X.509 인증서 생성에 실패함");
		}
	}
	
	/**
	 * Returns the 32-byte SHA-256 digest of data; an empty array still hashes to a full 32-byte
	 * value.
	 */
	public static byte[] hashWithSHA256(byte[] data) throws AuthException {
		
		try {
			MessageDigest sh = MessageDigest.getInstance("SHA-256"); 
	        sh.update(data); 
	        byte[] hashValue = sh.digest(); 
	        return hashValue;
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			throw new AuthException("SHA256 알고리즘이 존재하지 않아 해시 생성에 실패함");
		}
	}

	/**
	 * Computes HMAC-SHA256 of data with key as the secret and returns the 32-byte tag as Base64URL
	 * text. The key is turned into bytes as UTF-8, while data.getBytes() uses the platform default
	 * charset, which matters only for non-ASCII input.
	 */
	public static String hmacWithSHA256(String data, String key) throws AuthException {
		String result = null;
		try {
	         // get an hmac_sha256 key from the raw key bytes
	         
	         SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
	  
	         // get an hmac_sha256 Mac instance and initialize with the signing key
	         
	         Mac mac = Mac.getInstance("HmacSHA256");
	         mac.init(signingKey);
	  
	         // compute the hmac on input data bytes
	         
	         byte[] rawHmac = mac.doFinal(data.getBytes());
	         
	         result =	Base64URLHelper.encodeToString(rawHmac);
	         return result;
	     } catch (Exception e) {
	           e.printStackTrace();
	           throw new AuthException("SHA256으로 HMAC을 구하는데 실패함");
	     }
	}
	
	/**
	 * Signs signedData with privateKey. Unlike the key methods, the Raw and DER codes here go to
	 * separate CryptoCommon routines, so the code fixes the signature encoding as well as the
	 * scheme.
	 */
	public static byte[] sign(PrivateKey privateKey, byte[] signedData, short signAlgorithm) throws AuthException {
		
		byte[] signature;
		
		switch(signAlgorithm) {
			case Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_Raw:
				signature = CryptoCommon.sign_SECP256R1_ECDSA_SHA256_RAW_Signature(signedData, privateKey);
				break;
			case Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_DER:
				signature = CryptoCommon.sign_SECP256R1_ECDSA_SHA256_DER_Signature(signedData, privateKey);
				break;
			case Registry.UAF_Alg_Sign_RSASSA_PSS_SHA256_Raw:
				signature = CryptoCommon.sign_RSASSA_PSS_SHA256_RAW_Signature(signedData, privateKey);
				break;
			case Registry.UAF_Alg_Sign_RSASSA_PSS_SHA256_DER:
				signature = CryptoCommon.sign_RSASSA_PSS_SHA256_DER_Signature(signedData, privateKey);
				break;
			case Registry.UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_Raw:
				signature = CryptoCommon.sign_SECP256K1_ECDSA_SHA256_RAW_Signature(signedData, privateKey);
				break;
			case Registry.UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_DER:
				signature = CryptoCommon.sign_SECP256K1_ECDSA_SHA256_DER_Signature(signedData, privateKey);
				break;
			default:
				throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");
		}
		return signature;
	}
	
	/**
	 * Checks the signature with the CryptoCommon routine for the exact code, so it must be
	 * verified with the same Raw or DER code it was made with. The initial true is never returned
	 * as is, because every case assigns a result and the default throws.
	 */
	public static boolean verify(byte[] data, byte[] signature, PublicKey publicKey, short signAlgorithm) throws AuthException {
		
		boolean verify = true;
		
		switch(signAlgorithm) {
			case Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_Raw:
				verify = CryptoCommon.verify_SECP256R1_ECDSA_SHA256_RAW_Signature(data, signature, publicKey);
				break;
			case Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_DER:
				verify = CryptoCommon.verify_SECP256R1_ECDSA_SHA256_DER_Signature(data, signature, publicKey);
				break;
			case Registry.UAF_Alg_Sign_RSASSA_PSS_SHA256_Raw:
				verify = CryptoCommon.verify_RSASSA_PSS_SHA256_RAW_Signature(data, signature, publicKey);
				break;
			case Registry.UAF_Alg_Sign_RSASSA_PSS_SHA256_DER:
				verify = CryptoCommon.verify_RSASSA_PSS_SHA256_DER_Signature(data, signature, publicKey);
				break;
			case Registry.UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_Raw:
				verify = CryptoCommon.verify_SECP256K1_ECDSA_SHA256_RAW_Signature(data, signature, publicKey);
				break;
			case Registry.UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_DER:
				verify = CryptoCommon.verify_SECP256K1_ECDSA_SHA256_DER_Signature(data, signature, publicKey);
				break;
			default:
				throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");
		}
		return verify;
	}
}
