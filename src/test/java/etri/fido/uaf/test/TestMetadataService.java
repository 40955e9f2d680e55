package etri.fido.uaf.test;

import etri.fido.uaf.metadata.MetadataService;
import etri.fido.uaf.metadata.MetadataStatement;
import etri.fido.uaf.metadata.MetadataTOCJwt;
import etri.fido.uaf.metadata.MetadataTOCPayload;
import etri.fido.uaf.metadata.MetadataTOCPayloadEntry;
import etri.fido.uaf.util.Base64URLHelper;
import etri.fido.uaf.util.FileHelper;

import java.math.BigInteger;

import org.junit.Test;

public class TestMetadataService {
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
		try {
			metaJwt = MetadataService.httpsGet("https://203.0.113.16:9443/rpserver/getMetaDataTOC.jspx");
		} catch (Exception e) {
			e.printStackTrace();
		}
		MetadataTOCJwt jwt = new MetadataTOCJwt();
		try {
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
			tocPayload = MetadataTOCPayload.fromJSON(strData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		MetadataTOCPayloadEntry[] payloadEntry1 = tocPayload.getEntries();
		
		MetadataService ms = new MetadataService();
		ms.setPayloadEntry(payloadEntry1);
		MetadataStatement[] metaList = ms.getMetadataStatement();
		int n = metaList.length;
	}

}
