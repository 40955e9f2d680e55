/*
 * Tests the crypto helpers: signing and verifying with algorithms 1 to 6 through encoded public
 * keys, HMAC, wrap-key encryption and PEM output, certificate path validation and CRL checks with
 * both ETRICertPathValidator classes, and the two Base64 encodings. The CRL test serves a
 * root-signed CRL from a loopback HTTP server named in the certificates' CRL distribution point.
 */
package etri.fido.uaf.test;

import etri.fido.uaf.auth.common.AuthException;
import etri.fido.uaf.auth.crypto.CertPathValidator;
import etri.fido.uaf.auth.crypto.CryptoHelper;
import etri.fido.uaf.metadata.MetadataStatement;
import etri.fido.uaf.util.Base64Helper;
import etri.fido.uaf.util.Base64URLHelper;
import etri.fido.uaf.util.ETRICertPathValidator;
import etri.fido.uaf.util.ETRICertificate;
import etri.fido.uaf.util.FileHelper;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.CRLDistPoint;
import org.spongycastle.asn1.x509.CRLReason;
import org.spongycastle.asn1.x509.DistributionPoint;
import org.spongycastle.asn1.x509.DistributionPointName;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.cert.X509v2CRLBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class TestCrypto {
	private static final X500Name ROOT_DN = new X500Name("C=KR,O=ETRI,CN=FIDO_Root");

	@Test
	public void signVerifyAndPublicKeyFormats() throws Exception {
		byte[] data = "signed data".getBytes();
		byte[] changed = "signed datA".getBytes();
		// signature algorithm 1..6 with the public key format it registers with (0x100..0x103)
		short[] formats = { 0x100, 0x101, 0x102, 0x103, 0x100, 0x101 };
		// formats is indexed by alg - 1; algorithm 3, for example, uses key format 0x102.
		for (short alg = 1; alg <= 6; alg++) {
			KeyPair keyPair = CryptoHelper.generateKeyPair(alg);
			byte[] signature = CryptoHelper.sign(keyPair.getPrivate(), data, alg);
			switch (alg) {
			case 1:
			case 5:
				// Raw r|s for these algorithms is two 32-byte halves, 64 bytes in all.
				assertEquals(64, signature.length);		// r|s
				break;
			case 3:
				assertEquals(256, signature.length);
				break;
			case 4:
				assertEquals(0x04, signature[0]);		// OCTET STRING
				break;
			default:
				assertEquals(0x30, signature[0]);		// SEQUENCE
			}
			// Verification goes through a key encoded to bytes and decoded again, so the key
			// format code is tested along with the signature.
			byte[] keyBytes = CryptoHelper.getPublicKeyBytesfromPublicKey(keyPair.getPublic(), formats[alg - 1], alg);
			java.security.PublicKey publicKey = CryptoHelper.getPublicKeyfromBytes(keyBytes, formats[alg - 1], alg);
			assertTrue("algorithm " + alg, CryptoHelper.verify(data, signature, publicKey, alg));
			// The changed data differs only in the case of its last letter, yet verification must
			// fail.
			assertFalse("algorithm " + alg, CryptoHelper.verify(changed, signature, publicKey, alg));
		}
	}

	@Test
	public void hmacWrapKeyAndPEM() throws Exception {
		// The expected value uses the URL-safe alphabet and has no padding, so the result is
		// base64url.
		assertEquals("97yD9DBThCSxMpjmqm-xQ-9NWaFJRhdZl0edvC0aPNg", CryptoHelper.hmacWithSHA256("The quick brown fox jumps over the lazy dog", "key"));

		byte[] wrapKey = CryptoHelper.generateWrapKey();
		byte[] data = "private key bytes".getBytes();
		byte[] wrapped = CryptoHelper.encryptwithWrapKey(wrapKey, data);
		assertFalse(Arrays.equals(data, wrapped));
		assertArrayEquals(data, CryptoHelper.decryptwithWrapKey(wrapKey, wrapped));
		// Encrypting the same data twice must give different output.
		assertFalse(Arrays.equals(wrapped, CryptoHelper.encryptwithWrapKey(wrapKey, data)));	// a new IV each time

		KeyPair keyPair = CryptoHelper.generateKeyPair((short) 1);
		assertTrue(CryptoHelper.getPEMString(keyPair.getPublic()).startsWith("-----BEGIN PUBLIC KEY-----"));
	}

	@Test
	public void certificateChainAndCRL() throws Exception {
		KeyPair rootKeys = ETRICertificate.generateRSAKeyPair();
		X509Certificate root = ETRICertificate.createCertificate(rootKeys.getPublic(), rootKeys.getPrivate(), ROOT_DN, ROOT_DN, true);
		KeyPair otherKeys = ETRICertificate.generateRSAKeyPair();
		// Same DN as the real root but a different key, so the refusal at 794 shows the validator
		// checks the issuer's signature, not just the name.
		X509Certificate otherRoot = ETRICertificate.createCertificate(otherKeys.getPublic(), otherKeys.getPrivate(), ROOT_DN, ROOT_DN, true);
		KeyPair attKeys = CryptoHelper.generateKeyPair((short) 1);
		X509Certificate att = ETRICertificate.createCertificate(attKeys.getPublic(), rootKeys.getPrivate(), new X500Name("C=KR,O=ETRI,CN=0013#0001"), ROOT_DN, false);

		byte[][] chain = { att.getEncoded() };
		String[] roots = { Base64Helper.encodeToString(root.getEncoded()) };
		String[] others = { Base64Helper.encodeToString(otherRoot.getEncoded()) };
		// Both validator classes must give the same answers for the same inputs.
		CertPathValidator cryptoValidator = new etri.fido.uaf.auth.crypto.ETRICertPathValidator();
		assertTrue(cryptoValidator.validate(roots, chain));
		assertFalse(cryptoValidator.validate(others, chain));
		assertTrue(new ETRICertPathValidator().validate(roots, chain));
		assertFalse(new ETRICertPathValidator().validate(others, chain));

		// a CRL served on the loopback address, named by the certificates' CRL distribution point
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String crlUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/root.crl";
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider("SC").build(rootKeys.getPrivate());
		X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(ROOT_DN, new Date());
		// Only serial 2 is listed as revoked; the CRL is signed by the root key with issuer
		// ROOT_DN.
		crlBuilder.addCRLEntry(BigInteger.valueOf(2), new Date(), CRLReason.keyCompromise);
		byte[] crl = crlBuilder.build(signer).getEncoded();
		server.createContext("/root.crl", exchange -> {
			exchange.sendResponseHeaders(200, crl.length);
			exchange.getResponseBody().write(crl);
			exchange.close();
		});
		server.start();
		try {
			// Serials 2 and 3 match the revoked and the unlisted serial in the CRL.
			X509Certificate revoked = certificateWithCRL(2, crlUrl, attKeys, rootKeys.getPrivate());
			X509Certificate good = certificateWithCRL(3, crlUrl, attKeys, rootKeys.getPrivate());
			assertFalse(ETRICertPathValidator.checkCRL(revoked, rootKeys.getPublic()));
			assertTrue(ETRICertPathValidator.checkCRL(good, rootKeys.getPublic()));
			assertFalse(etri.fido.uaf.auth.crypto.ETRICertPathValidator.checkCRL(revoked, rootKeys.getPublic()));
			assertTrue(etri.fido.uaf.auth.crypto.ETRICertPathValidator.checkCRL(good, rootKeys.getPublic()));
			// a CRL that the given issuer did not sign is no answer
			assertThrows(AuthException.class, () -> ETRICertPathValidator.checkCRL(good, otherKeys.getPublic()));
			assertThrows(AuthException.class, () -> etri.fido.uaf.auth.crypto.ETRICertPathValidator.checkCRL(good, otherKeys.getPublic()));
		} finally {
			// In a finally block so a failed assertion does not leave the server bound.
			server.stop(0);
		}
	}

	private X509Certificate certificateWithCRL(int serial, String crlUrl, KeyPair keys, PrivateKey issuerKey) throws Exception {
		// Issuer ROOT_DN matches the CRL's issuer; the certificate is valid from one minute ago
		// (60000 ms) to one hour ahead (3600000 ms).
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ROOT_DN, BigInteger.valueOf(serial),
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), new X500Name("CN=leaf" + serial), keys.getPublic());
		GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
		// The distribution point extension is marked non-critical and holds only the URL.
		builder.addExtension(Extension.cRLDistributionPoints, false,
				new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(names), null, null) }));
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider("SC").build(issuerKey);
		return new JcaX509CertificateConverter().setProvider("SC").getCertificate(builder.build(signer));
	}

	@Test
	public void base64() throws Exception {
		// Takes the first attestation root certificate from a metadata file read from the working
		// directory.
		String encoded = MetadataStatement.fromJSON(new String(FileHelper.inputFile("rsassa_der_metadata.txt"))).getAttestationRootCertificates()[0];
		// Inserts tab, newline, space and CRLF at offsets 40 and 100; decoding must ignore them.
		String spaced = encoded.substring(0, 40) + "\t\n " + encoded.substring(40, 100) + "\r\n" + encoded.substring(100);
		assertArrayEquals(Base64Helper.decode(encoded), Base64Helper.decode(spaced));
		// The decoded bytes must parse as a version 3 certificate.
		assertEquals(3, CryptoHelper.getX509Certificate(Base64Helper.decode(spaced)).getVersion());

		byte[] bytes = { (byte) 0xfb, (byte) 0xff };
		// 0xfb 0xff gives the 6-bit groups 62, 63, 60, shown as "+/8" plus one "=" to fill the
		// last group.
		assertEquals("+/8=", Base64Helper.encodeToString(bytes));
		// The URL alphabet maps 62 and 63 to "-" and "_" and drops the padding.
		assertEquals("-_8", Base64URLHelper.encodeToString(bytes));
		assertArrayEquals(bytes, Base64URLHelper.decode("-_8"));
	}
}
