/*
 * Creates RSA key pairs and X.509 certificates with Spongy Castle and stores them as files.
 * createCertificate signs any subject public key with an RSA private key, while
 * generateRSAKeyPair, getPrivateKey, readFile and writeFile supply keys and raw bytes. main issues
 * a self-signed root and six certificates signed by it, writes each certificate and private key in
 * encoded form, and then checks each one against the root with ETRICertPathValidator.
 */
package etri.fido.uaf.util;

import etri.fido.uaf.auth.common.AuthException;
import etri.fido.uaf.auth.crypto.CryptoHelper;
import etri.fido.uaf.metadata.Registry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.CertIOException;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

public class ETRICertificate {
	static {
		// Inserting at position 1 makes this provider the first choice for lookups that name no
		// provider, and registers the "SC" name used here and in ETRICertPathValidator; it runs
		// once, when the class loads.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}
	
	/**
	 * Certificate 생성
	 * 
	 * @param pubKey
	 * @param caPriKey
	 * @param subjectDN
	 * @param issuerDN
	 * @param isCaCert CA Certificate 여부
	 * @return 생성된 X509Certificate
	 */
	public static X509Certificate createCertificate(PublicKey pubKey, PrivateKey caPriKey, X500Name subjectDN, X500Name issuerDN, boolean isCaCert){
        // Returns null when SHA1PRNG is unavailable or when building or signing fails, since those
        // errors are only printed.
        SecureRandom random = null;
		try {
			random = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e1) {			
			return null;
		}
       // The serial number is the absolute value of a single random int.
       BigInteger serialNumber = BigInteger.valueOf(Math.abs(random.nextInt()));

       // Validity is one calendar year: a certificate made at 10:00 expires at 10:00 on the same
       // day one year later.
       Date notBefore = new Date(System.currentTimeMillis());
       GregorianCalendar cal = new GregorianCalendar();
       cal.setTime(notBefore);
       cal.add(Calendar.YEAR, 1);
       Date notAfter = cal.getTime();
       // pubKey.getEncoded() must be a DER SubjectPublicKeyInfo, which standard RSA and EC keys
       // produce, so the subject key is carried into the certificate unchanged.
       SubjectPublicKeyInfo subjPubKeyInfo = new SubjectPublicKeyInfo(ASN1Sequence.getInstance(pubKey.getEncoded())); 
       
       X509v3CertificateBuilder certGen = new X509v3CertificateBuilder(issuerDN, serialNumber, notBefore, notAfter, subjectDN, subjPubKeyInfo);
		try {
			if(isCaCert){
				// A critical basicConstraints with path length 0 lets the certificate sign
				// end-entity certificates but no further CAs. If adding it fails, the error is
				// only printed and the certificate is built without it.
				certGen.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
			}
		} catch (CertIOException e1) {
			e1.printStackTrace();
		}
       X509Certificate certificate = null;
       try {
      	 // The signature is always SHA256withRSA, so caPriKey must be an RSA key even when the
      	 // subject key is EC.
      	 ContentSigner sigGen = new JcaContentSignerBuilder("SHA256withRSA").setProvider("SC").build(caPriKey);	                
      	 certificate = new JcaX509CertificateConverter().setProvider("SC").getCertificate(certGen.build(sigGen));
       } catch (OperatorCreationException e) {
      	 e.printStackTrace();
       } catch (CertificateException e) {
      	 e.printStackTrace();
       }        

       return certificate; 
	}
	
	/**
	 * 2048-bit RSA 키쌍 생성
	 * 
	 * @return 생성된 키쌍
	 */
	public static KeyPair generateRSAKeyPair(){		
	    // Returns null if SHA1PRNG or RSA is unavailable; otherwise it returns a fresh 2048-bit
	    // pair.
	    SecureRandom random = null;
		KeyPairGenerator kpGen = null;
	    try {
	       random = SecureRandom.getInstance("SHA1PRNG");
	       kpGen = KeyPairGenerator.getInstance("RSA");	       
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		};
	
	    kpGen.initialize(2048, random);
	    
	    KeyPair keyPair = kpGen.generateKeyPair();
	    return keyPair;
	}
	
	/**
	 * 바이트 배열로 주어진 개인키로부터 PrivateKey 생성
	 * 
	 * @param encodedPrivateKey  바이트 배열 형태의 개인키
	 * @return 생성된 PrivateKey
	 * @throws AuthException
	 */
	public static PrivateKey getPrivateKey(byte[] encodedPrivateKey) throws AuthException{				
		// The bytes must be a PKCS#8 RSA private key, the form main writes through
		// PrivateKey.getEncoded(); any parse or provider error becomes AuthException.
		try {			
			KeyFactory kf = KeyFactory.getInstance("RSA", "SC");			

			PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(encodedPrivateKey);
			return kf.generatePrivate(ks);
		} catch (Exception e) {			
			e.printStackTrace();
			throw new AuthException("인코딩된 개인키 바이트 배열로부터 개인키 생성시 에러가 발생함");
		} 				
	}
	
	/**
	 * 파일 읽기
	 * 
	 * @param filename
	 * @return
	 */
	public static byte[] readFile(String filename){
	    // Returns null when the file is missing or reading fails, and an empty array for an empty
	    // file; data is copied in 512-byte chunks.
	    byte[] data = null;
	    try (FileInputStream fis = new FileInputStream(filename)) {
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        byte[] buffer = new byte[512];
	        int readcount = 0;	            
	        while ((readcount = fis.read(buffer)) != -1) {
	            baos.write(buffer, 0, readcount);
	        }
	        data = baos.toByteArray();
	    } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return data;
	}
	
	/**
	 * 파일로 쓰기
	 * 
	 * @param contents
	 * @param filePath
	 * @return 성공 여부 
	 */
	public static boolean writeFile(byte[]contents, String filePath){
		try {										
			// An existing file is replaced. Returns false if the file cannot be opened or written;
			// an error while closing is ignored.
			File file = new File(filePath);

			FileOutputStream output = new FileOutputStream(file);			
			try{
				output.write(contents);
			}finally{
				try{
					if(output != null)output.close();
				}catch(IOException e){}
			}
			return true;			
		} catch (IOException e) {
			return false;
		}
	}	
	
	/**
	 * Every output file is written relative to the working directory and overwritten on each run.
	 */
	public static void main(String[] args) throws Exception{
		//1. Root 키쌍 생성 (2048-bit RSA)
		KeyPair rootKeyPair = generateRSAKeyPair();       	    

		//2. Root 인증서를 결과 파일로 저장
		X509Certificate rootCert = createCertificate(rootKeyPair.getPublic(), rootKeyPair.getPrivate(), new X500Name("C=KR,O=ETRI,CN=FIDO_Root"), new X500Name("C=KR,O=ETRI,CN=FIDO_Root"), false);    
		// The root is self-signed, with matching issuer and subject and its own private key; with
		// isCaCert false it has no basicConstraints, which PKIX does not require of a trust
		// anchor.
		writeFile(rootCert.getEncoded(),"fido_root_cert.cer");
		
		// root 개인키를 저장한다.	        
		writeFile(rootKeyPair.getPrivate().getEncoded(), "fido_root_pri.key");	    

		// 3. 디바이스 인증서 생성       
		// X500Name의 CN 필드는 "0013#0001" ~ "0013#0006" 형태이고, root 개인키로 서명한다.
		KeyPair SECP256R1_RawKeyPair = CryptoHelper.generateKeyPair(Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_Raw);
		// Each key is certified under the root with its own CN; the key type follows the Registry
		// algorithm, but the signature stays RSA from the root key.
		X509Certificate attSECP256R1_RawCert = createCertificate(SECP256R1_RawKeyPair.getPublic(), rootKeyPair.getPrivate(), new X500Name("C=KR,O=ETRI,CN=0013#0001"), new X500Name("C=KR,O=ETRI,CN=FIDO_Root"), false);
		writeFile(attSECP256R1_RawCert.getEncoded(),"fido_attSECP256R1_raw_cert.cer");
		writeFile(SECP256R1_RawKeyPair.getPrivate().getEncoded(), "fido_attSECP256R1_raw_pri.key");

		KeyPair SECP256R1_DerKeyPair = CryptoHelper.generateKeyPair(Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_DER);    
		X509Certificate attSECP256R1_DerCert = createCertificate(SECP256R1_DerKeyPair.getPublic(), rootKeyPair.getPrivate(), new X500Name("C=KR,O=ETRI,CN=0013#0002"), new X500Name("C=KR,O=ETRI,CN=FIDO_Root"), false);
		writeFile(attSECP256R1_DerCert.getEncoded(),"fido_attSECP256R1_der_cert.cer");
		writeFile(SECP256R1_DerKeyPair.getPrivate().getEncoded(), "fido_attSECP256R1_der_pri.key");
	    
		KeyPair RSASSA_PSS_RawKeyPair = CryptoHelper.generateKeyPair(Registry.UAF_Alg_Sign_RSASSA_PSS_SHA256_Raw);
		X509Certificate attRSASSA_PSS_RawCert = createCertificate(RSASSA_PSS_RawKeyPair.getPublic(), rootKeyPair.getPrivate(), new X500Name("C=KR,O=ETRI,CN=0013#0003"), new X500Name("C=KR,O=ETRI,CN=FIDO_Root"), false);
		writeFile(attRSASSA_PSS_RawCert.getEncoded(),"fido_attRSASSA_PSS_raw_cert.cer");
		writeFile(RSASSA_PSS_RawKeyPair.getPrivate().getEncoded(), "fido_attRSASSA_PSS_raw_pri.key");

		KeyPair RSASSA_PSS_DerKeyPair = CryptoHelper.generateKeyPair(Registry.UAF_Alg_Sign_RSASSA_PSS_SHA256_DER);
		X509Certificate attRSASSA_PSS_DerCert = createCertificate(RSASSA_PSS_DerKeyPair.getPublic(), rootKeyPair.getPrivate(), new X500Name("C=KR,O=ETRI,CN=0013#0004"), new X500Name("C=KR,O=ETRI,CN=FIDO_Root"), false);
		writeFile(attRSASSA_PSS_DerCert.getEncoded(),"fido_attRSASSA_PSS_der_cert.cer");	    
		writeFile(RSASSA_PSS_DerKeyPair.getPrivate().getEncoded(), "fido_attRSASSA_PSS_der_pri.key");
	    
		KeyPair SECP256K1_RawKeyPair = CryptoHelper.generateKeyPair(Registry.UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_Raw);
		// Unlike the first four, both SECP256K1 certificates are issued with isCaCert true, so
		// they carry basicConstraints with path length 0.
		X509Certificate attSECP256K1_RawCert = createCertificate(SECP256K1_RawKeyPair.getPublic(), rootKeyPair.getPrivate(), new X500Name("C=KR,O=ETRI,CN=0013#0005"), new X500Name("C=KR,O=ETRI,CN=FIDO_Root"), true);
		writeFile(attSECP256K1_RawCert.getEncoded(),"fido_attSECP256K1_raw_cert.cer");
		writeFile(SECP256K1_RawKeyPair.getPrivate().getEncoded(), "fido_attSECP256K1_raw_pri.key");
		
		KeyPair SECP256K1_DerKeyPair = CryptoHelper.generateKeyPair(Registry.UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_DER);
		X509Certificate attSECP256K1_DerCert = createCertificate(SECP256K1_DerKeyPair.getPublic(), rootKeyPair.getPrivate(), new X500Name("C=KR,O=ETRI,CN=0013#0006"), new X500Name("C=KR,O=ETRI,CN=FIDO_Root"), true);
		writeFile(attSECP256K1_DerCert.getEncoded(),"fido_attSECP256K1_der_cert.cer");
		writeFile(SECP256K1_DerKeyPair.getPrivate().getEncoded(), "fido_attSECP256K1_der_pri.key");
		
		//TEST
		String[] strRootCerts= new String[1];
		// The root goes in as standard Base64 because validate decodes roots with Base64Helper.
		strRootCerts[0] = Base64Helper.encodeToString(rootCert.getEncoded());		
		// A one-element chain is reused; each check replaces certs[0], so the builder must link it
		// straight to the root.
		byte[][] certs = new byte[1][];
		certs[0]= attSECP256R1_RawCert.getEncoded();
		ETRICertPathValidator certPathValidator = new ETRICertPathValidator();
		// Prints OK when a path is built and FALSE when validate returns false; an AuthException
		// ends main.
		if(certPathValidator.validate(strRootCerts, certs)){
			System.out.println("SECP256R1 RAW = OK");
		}else{
			System.out.println("SECP256R1 RAW = FALSE");
		}
		
		certs[0]= attSECP256R1_DerCert.getEncoded();
		if(certPathValidator.validate(strRootCerts, certs)){
			System.out.println("SECP256R1 DER = OK");
		}else{
			System.out.println("SECP256R1 DER = FALSE");
		}		
		
		certs[0]= attRSASSA_PSS_RawCert.getEncoded();
		if(certPathValidator.validate(strRootCerts, certs)){
			System.out.println("RSASSA_PSS RAW = OK");
		}else{
			System.out.println("RSASSA_PSS RAW = FALSE");
		}		

		certs[0]= attRSASSA_PSS_DerCert.getEncoded();
		if(certPathValidator.validate(strRootCerts, certs)){
			System.out.println("RSASSA_PSS DER = OK");
		}else{
			System.out.println("RSASSA_PSS DER = FALSE");
		}
		
		certs[0]= attSECP256K1_RawCert.getEncoded();
		if(certPathValidator.validate(strRootCerts, certs)){
			System.out.println("SECP256K1 RAW = OK");
		}else{
			System.out.println("SECP256K1 RAW = FALSE");
		}
		
		certs[0]= attSECP256K1_DerCert.getEncoded();
		if(certPathValidator.validate(strRootCerts, certs)){
			System.out.println("SECP256K1 DER = OK");
		}else{
			System.out.println("SECP256K1 DER = FALSE");
		}								
	}	
}
