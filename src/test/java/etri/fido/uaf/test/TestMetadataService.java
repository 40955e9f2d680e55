/*
 * Checks the metadata TOC path. A signed TOC is fetched as a JWT from the URL in the mds.toc.url
 * system property and processed against the root certificate in mds.toc.root. A TOC payload is
 * parsed from a local file, and its entries are turned into metadata statements through
 * MetadataService. The first test expects two TOC entries and two statements. The second expects a
 * rewritten payload, or a TOC whose signer does not chain to that root, to fail with code 1498,
 * and an entry whose hash no longer matches to be left out of the statements.
 */
package etri.fido.uaf.test;

import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.metadata.MetadataService;
import etri.fido.uaf.metadata.MetadataStatement;
import etri.fido.uaf.metadata.MetadataTOCJwt;
import etri.fido.uaf.metadata.MetadataTOCPayload;
import etri.fido.uaf.metadata.MetadataTOCPayloadEntry;
import etri.fido.uaf.util.Base64URLHelper;
import etri.fido.uaf.util.FileHelper;

import java.math.BigInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class TestMetadataService {
	/**
	 * Reads two hex characters per byte: the first digit is shifted up four bits and the second is
	 * added, so "d4" gives 13*16+4 = 212, stored as the signed byte -44. A string of odd length
	 * throws StringIndexOutOfBoundsException when the last pair is read.
	 */
	private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
        	data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
	
	@Test
	public void testMetadataTOCPayload() {
		String x = "d4166ba8843d1731813f46f1af32174b5c2f6013831fb16f12c9c0b18af3a9b4";
		String y = "861bc2f803a2241f4939bd0d8ecd34e468e42f7fdccd424edb1c3ce7c4dd04e0";
		String d = "3744c426764f331f153e182d24f133190b6393cea480a8eec1c722fce161fe2d";
		
		byte[] xByte = hexStringToByteArray(x);
		byte[] yByte = hexStringToByteArray(y);
		byte[] dByte = hexStringToByteArray(d);
		
		BigInteger bigX = new BigInteger(xByte);
		BigInteger bigY = new BigInteger(yByte);
		
		byte[] data1 = FileHelper.inputFile("MetadataTOC.jwt");
		String strTOC = new String(data1);
		String metaJwt = null;
		// A failed fetch is printed and swallowed, so metaJwt stays null and process below
		// receives null.
		try {
			metaJwt = MetadataService.httpsGet(System.getProperty("mds.toc.url")); // the metadata service (stubs/mds/run.sh sets it)
		} catch (Exception e) {
			e.printStackTrace();
		}
		MetadataTOCJwt jwt = new MetadataTOCJwt();
		// process is given this one root certificate, read from the mds.toc.root system property.
		jwt.setRootCertificates(new String[] { System.getProperty("mds.toc.root") });
		try {
			// process parses the JWT and keeps its payload, which the first assertion reads back
			// through getPayload.
			jwt.process(metaJwt);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		byte[] data = FileHelper.inputFile("TocPayload.txt");
		String strData = new String(data);
		String base64Encoded = Base64URLHelper.encodeToString(data);
		if (base64Encoded.isEmpty()) {}
		String debase64 = new String(Base64URLHelper.decode(base64Encoded));
	
		
		MetadataTOCPayload tocPayload = null;
		try {
			// The payload is parsed from the local file, not from the fetched JWT, so the
			// statement count depends on that file; if parsing fails, tocPayload stays null and
			// getEntries throws NullPointerException.
			tocPayload = MetadataTOCPayload.fromJSON(strData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		MetadataTOCPayloadEntry[] payloadEntry1 = tocPayload.getEntries();
		
		MetadataService ms = new MetadataService();
		// MetadataService builds statements from the entries it is given, leaving out any entry
		// whose hash does not match, as the second test shows.
		ms.setPayloadEntry(payloadEntry1);
		MetadataStatement[] metaList = ms.getMetadataStatement();
		int n = metaList.length;
		assertEquals(2, jwt.getPayload().getEntries().length);
		assertEquals(2, n);
		assertEquals("0013#0004", metaList[1].getAaid());
	}

	@Test
	public void refusesChangedTOCAndMismatchedHash() throws Exception {
		MetadataTOCJwt jwt = new MetadataTOCJwt();
		jwt.setRootCertificates(new String[] { System.getProperty("mds.toc.root") });
		String strTOC = MetadataService.httpsGet(System.getProperty("mds.toc.url"));
		jwt.process(strTOC);
		// A compact JWT is three base64url parts joined by dots: header, payload and signature.
		// Only the middle part is rewritten, so the header and signature remain those of the
		// fetched TOC.
		String[] parts = strTOC.split("\\.");
		String payload = new String(Base64URLHelper.decode(parts[1])).replace("0013#0004", "0013#0005");
		String changed = parts[0] + "." + Base64URLHelper.encodeToString(payload.getBytes()) + "." + parts[2];
		// Changing one AAID in the payload while keeping the old signature must make process throw
		// UAFException with code 1498.
		assertEquals(1498, assertThrows(UAFException.class, () -> jwt.process(changed)).getCode());
		// a TOC that an earlier stand-in signed: its signer's certificate does not lead to the trusted root
		assertEquals(1498, assertThrows(UAFException.class, () -> jwt.process(new String(FileHelper.inputFile("MetadataTOC.jwt")))).getCode());

		MetadataTOCPayloadEntry[] entries = MetadataTOCPayload.fromJSON(new String(FileHelper.inputFile("TocPayload.txt"))).getEntries();
		// The first entry's hash text is replaced in the raw payload with the base64url form of a
		// different 32-byte value, so that entry's hash no longer matches.
		String badHash = new String(FileHelper.inputFile("TocPayload.txt")).replace(entries[0].getHash(), Base64URLHelper.encodeToString(new byte[32]));
		MetadataService ms = new MetadataService();
		ms.setPayloadEntry(MetadataTOCPayload.fromJSON(badHash).getEntries());
		MetadataStatement[] metaList = ms.getMetadataStatement();
		// Only the entry with an intact hash yields a statement, leaving one statement, 0013#0004.
		assertEquals(1, metaList.length);
		assertEquals("0013#0004", metaList[0].getAaid());
	}

}
