/*
 * JUnit tests for the UAF protocol message classes and for the PNG rendering of transaction text.
 * Most protocol tests follow one pattern: fill a message object, call validate, encode it with
 * toJSON, decode the string into a fresh instance with fromJSON and validate that instance again.
 * In those tests only the caught exception types are printed, so such errors do not fail the test;
 * the PNG tests instead assert on the encoded bytes or on the decoded pixels. The tests share no
 * state, and none depends on another having run first.
 */
package etri.fido.uaf.test;

import etri.fido.uaf.application.GetUAFRequest;
import etri.fido.uaf.application.TextPng;
import etri.fido.uaf.application.UAFContext;
import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import etri.fido.uaf.metadata.rgbPalletteEntry;
import etri.fido.uaf.protocol.AuthenticationRequest;
import etri.fido.uaf.protocol.AuthenticationResponse;
import etri.fido.uaf.protocol.AuthenticatorRegistrationAssertion;
import etri.fido.uaf.protocol.AuthenticatorSignAssertion;
import etri.fido.uaf.protocol.ChannelBinding;
import etri.fido.uaf.protocol.DeregisterAuthenticator;
import etri.fido.uaf.protocol.DeregistrationRequest;
import etri.fido.uaf.protocol.FinalChallengeParams;
import etri.fido.uaf.protocol.MatchCriteria;
import etri.fido.uaf.protocol.OperationHeader;
import etri.fido.uaf.protocol.Policy;
import etri.fido.uaf.protocol.RegistrationRequest;
import etri.fido.uaf.protocol.RegistrationResponse;
import etri.fido.uaf.protocol.ServerData;
import etri.fido.uaf.protocol.Transaction;
import etri.fido.uaf.protocol.TrustedFacet;
import etri.fido.uaf.protocol.TrustedFacets;
import etri.fido.uaf.protocol.Version;
import etri.fido.uaf.util.FileHelper;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Each test builds its own objects, so the tests can run in any order.
 */
public class TestValidate {
	
	/**
	 * Loads a key store from a file and returns the encoded form of the certificate stored under
	 * the given alias. For an X.509 certificate that is its DER bytes. Checked exceptions are
	 * printed rather than thrown, so a failed certificate lookup makes the method return null.
	 */
	public byte[] getTLSCertificate(String keyStorePath, String alias, String password) {
		
		KeyStore ks = null;
		try {
			// The store type comes from the JVM default, so the file must be in that format.
			ks  = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (KeyStoreException e1) {
			e1.printStackTrace();
		}
		
		// The password opens the store itself; only the certificate is read, so no key password is
		// used.
		char[] pw = password.toCharArray();
		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream(keyStorePath);
			// load reads the whole store into memory, which is why the stream can be closed after
			// the certificate lookup.
			ks.load(fis, pw);
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		byte[] encodedCert = null;
		byte[] encodedPriKey = null;
		Certificate cert;
		try {
			// getCertificate returns null for an unknown alias.
			cert = ks.getCertificate(alias);
			encodedCert = cert.getEncoded();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		
		// The stream is closed only when it was opened.
		if(fis != null) try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return encodedCert;
		
	}
	
	/**
	 * Fetches the certificate under the alias "etri.re.kr" from keystore.jks in the working
	 * directory and hands the bytes to a ChannelBinding; nothing is asserted.
	 */
	@Test
	public void testTLSCertificate() {
		
		byte[] derCert = getTLSCertificate("keystore.jks", 
				"etri.re.kr", "KEYSTORE_PASSWORD");
		
		// The file written here holds the bytes of a fixed string, not the certificate.
		FileHelper.outputFile("asdfalsd".getBytes(), "testCert.txt");
		
		ChannelBinding cb = new ChannelBinding();
		cb.setTLSServerCertificate(derCert);
	}
	
	/**
	 * Turns a display descriptor into a TextPng with the same geometry and PNG header fields,
	 * draws the content and returns the encoded PNG file bytes. The palette, if any, is split into
	 * three parallel arrays of red, green and blue, one entry per palette index.
	 */
	public byte[] generatePNGImage(String content, 
			DisplayPNGCharacteristicsDescriptor descriptor) {
		
		int width = descriptor.getWidth();
		int height = descriptor.getHeight();
		byte bitDepth = descriptor.getBitDepth();
		byte compression = descriptor.getCompression();
		byte filter = descriptor.getFilter();
		byte interlace = descriptor.getInterlace();
		byte colorType = descriptor.getColorType();
		
		byte[] plte_red = null;
		byte[] plte_green = null;
		byte[] plte_blue = null;
		
		// With no palette all three arrays stay null and are passed to TextPng as null.
		rgbPalletteEntry[] rgb = descriptor.getPallettes();
		
		if(rgb != null) {
			
			plte_red = new byte[rgb.length];
			plte_green = new byte[rgb.length];
			plte_blue = new byte[rgb.length];
			
			for(int i=0; i<rgb.length; i++) {
				// Masking with 0xff keeps the low eight bits, e.g. a component of 200 is stored as
				// the byte -56, which is read back as 200 when treated as unsigned.
				plte_red[i] = (byte)(0xff & rgb[i].getR());
				plte_green[i] = (byte)(0xff & rgb[i].getG());
				plte_blue[i] = (byte)(0xff & rgb[i].getB());
			}
		}
		
		// The argument order follows the PNG IHDR field order: width, height, bit depth, colour
		// type appear here as the descriptor supplies them.
		TextPng tpng = new TextPng(width, height, bitDepth, compression, 
				filter, interlace, colorType, plte_red, plte_green, plte_blue);
		
		tpng.drawString(content);
		byte[] imageBytes = tpng.encodePNG();
		
		return imageBytes;
	}
	
	/**
	 * Renders a 320x240 image at 16-bit truecolour and checks the IHDR fields in the encoded
	 * bytes, then decodes the image with ImageIO.
	 */
	@Test
	public void testPNG() throws IOException {
		DisplayPNGCharacteristicsDescriptor descriptor = 
				new DisplayPNGCharacteristicsDescriptor();
		
		// 0x10 is a bit depth of 16, and colour type 2 is truecolour (RGB) in PNG.
		descriptor.setBitDepth((byte)0x10);
		descriptor.setColorType((byte)0x2);
		descriptor.setWidth(320);
		descriptor.setHeight(240);
		
		byte[] imageByte = generatePNGImage("Test Transaction Message <SAMPLE FIDO>", 
				descriptor);
		
		FileHelper.outputFile(imageByte, "testPNG.png");
		// The offsets follow from the PNG layout: an 8-byte signature, then the IHDR chunk's
		// 4-byte length and 4-byte type. Width therefore starts at 16, height at 20, and the
		// single bytes for bit depth and colour type sit at 24 and 25.
		assertEquals(320, ByteBuffer.wrap(imageByte, 16, 4).getInt());	// IHDR: width, height, bit depth, colour type
		assertEquals(240, ByteBuffer.wrap(imageByte, 20, 4).getInt());
		assertEquals(16, imageByte[24]);
		assertEquals(2, imageByte[25]);
		// Decoding with ImageIO shows that the whole file, not only the header, is a readable PNG.
		assertEquals(320, ImageIO.read(new ByteArrayInputStream(imageByte)).getWidth());
	}

	/**
	 * First checks that an invalid combination of bit depth and colour type is rejected with
	 * IllegalArgumentException, then that a font name chosen by the caller is still reported after
	 * text has been drawn.
	 */
	@Test
	public void testPNGBitDepthAndFont() {
		DisplayPNGCharacteristicsDescriptor descriptor = new DisplayPNGCharacteristicsDescriptor();
		descriptor.setBitDepth((byte)4);
		descriptor.setColorType((byte)2);	// truecolour takes 8 or 16 bits only
		descriptor.setWidth(100);
		descriptor.setHeight(50);
		assertThrows(IllegalArgumentException.class, () -> generatePNGImage("text", descriptor));

		String fontName = null;
		// The loop keeps the last installed font whose name has at least one upper-case letter. If
		// no such font exists, fontName stays null.
		for (Font font : GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()) {
			if (!font.getFontName().equals(font.getFontName().toLowerCase())) {
				fontName = font.getFontName();
			}
		}
		TextPng tpng = new TextPng(100, 50, (byte)8, (byte)0, (byte)0, (byte)0, (byte)0, null, null, null);
		// The font is set before drawString so that the drawing uses it.
		tpng.setFontName(fontName);
		tpng.drawString("text");
		// The name must come back exactly as given, case included.
		assertEquals(fontName, tpng.getFontName());
	}

	/**
	 * Checks that a blank line in the text is accepted and that text wider than the space between
	 * the margins wraps onto more than one line.
	 */
	@Test
	public void drawStringBlankLineAndMargins() throws IOException {
		// Colour type 0 is greyscale, and no palette is given.
		TextPng tpng = new TextPng(300, 200, (byte)8, (byte)0, (byte)0, (byte)0, (byte)0, null, null, null);
		tpng.drawString("first\n\nthird");
		// With both margins at 100 in a 300-pixel-wide image, 100 pixels remain for text.
		tpng.setLeftMargin(100);
		tpng.setRightMargin(100);
		// The metrics use the same font name, style and size as the TextPng, so the widths
		// measured here match the ones used when it draws.
		FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY).createGraphics()
				.getFontMetrics(new Font(tpng.getFontName(), tpng.getFontStyle(), tpng.getFontSize()));
		String text = "";
		// Repeats "ab " until the string is at least 150 pixels wide. The spaces give the wrapping
		// points between words.
		while (metrics.stringWidth(text) < 150) {
			text += "ab ";
		}
		tpng.drawString(text);	// wider than the 100 pixels between the margins, narrower than the image
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(tpng.encodePNG()));
		int top = -1, bottom = -1;
		// Scans every pixel. top is set once, at the first row with any non-white pixel, and
		// bottom moves to the last such row.
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// Masking drops the alpha byte, so only the RGB value decides whether a pixel
				// counts as drawn.
				if ((image.getRGB(x, y) & 0xffffff) != 0xffffff) {
					top = (top < 0) ? y : top;
					bottom = y;
				}
			}
		}
		// A height span larger than one line height means that the ink covers more than one line.
		assertTrue("wrapped onto a second line", bottom - top > metrics.getHeight());
	}
	
	/**
	 * Serialises a trusted-facet list with one entry holding two ids, parses it back, and looks up
	 * the second id in the parsed list.
	 */
	@Test
	public void testTrustedFacets() {
		
		TrustedFacet tf = new TrustedFacet();
		Version vs = new Version();
		tf.setVersion(vs);
		
		String[] ids = new String[2];
		ids[0] = "android:apk-key-hash:YHNHKiwobCkMLtCQw8XmVcR/A+s";
		ids[1] = "android:apk-key-hash:3VECdyRWQM2wMDZQsAueZd6UckE";
		
		tf.setIds(ids);
		
		TrustedFacet[] tfs = new TrustedFacet[1];
		tfs[0] = tf;
		
		TrustedFacets tList = new TrustedFacets();
		tList.setTrustedFacets(tfs);
		
		String val = tList.toJSON();
		val.isEmpty();
		
		TrustedFacets tList1 = null;
		try {
			// A UAFException during parsing is only printed, and tList1 then stays null.
			tList1 = TrustedFacets.fromJSON(val);
		} catch (UAFException e1) {
			e1.printStackTrace();
		}
		TrustedFacet[] tfs1 = tList1.getTrustedFacets();
		String[] ids1 = tfs1[0].getIds();
		// The id looked up is taken from the decoded object, so it passes through the JSON round
		// trip.
		tList1.verifyFacetID(ids1[1]);
	}
	
	/**
	 * Runs the validate, encode, decode and validate cycle on a registration request that has a
	 * null challenge and a policy with accepted and disallowed criteria.
	 */
	@Test
	public void testRegistrationRequest() {
		System.out.println("\n======= Registration Request =======");
		RegistrationRequest reg = new RegistrationRequest();
		
		reg.setChallenge(null);
		reg.setAppID("https://www.app.example/");
		reg.setUserName("testUser");

		Policy severPolicy = new Policy();
		// Both criteria go into one list, and that list is added as a single accepted policy
		// entry. A second call to addAcceptedPolicy would add a separate entry.
		ArrayList<MatchCriteria> authPolicy = new ArrayList<MatchCriteria>();
		MatchCriteria criteria1 = new MatchCriteria();
		criteria1.addAAID("1234#0001");
		authPolicy.add(criteria1);
		MatchCriteria criteria2 = new MatchCriteria();
		criteria2.addAAID("4567");
		authPolicy.add(criteria2);
		// This criterion goes only into the disallowed set and is not added to authPolicy.
		MatchCriteria disallowed = new MatchCriteria();
		disallowed.addAAID("12345678");

		severPolicy.addAcceptedPolicy(authPolicy);
		severPolicy.addDisallowedCriteria(disallowed);
		reg.setPolicy(severPolicy);

		String val = null;
		try{
			// If validate throws, val stays null and the decode below receives null.
			reg.validate();
			System.out.println("*** validate-encode\n");
			val = reg.toJSON();
			val.toString();
			System.out.println("toJSON : " + val.toString());
		} catch (InvalidException e) {
			e.printStackTrace();
		}

		// The decode goes into a fresh instance so that nothing set on reg can carry over.
		RegistrationRequest reg1 = new RegistrationRequest();
		try{
			reg1.fromJSON(val);
			reg1.validate();
			System.out.println("\n*** validate-decode");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Builds an operation header whose server data is an HMAC over a user id and a challenge,
	 * round-trips the header through JSON, then checks the HMAC against a freshly built
	 * ServerData.
	 */
	@Test
	public void testOperationHeader() {
		System.out.println("\n======= Operation Header =======");
		OperationHeader oh = new OperationHeader();
		String appID = "https://www.app.example/";
		String serverData = "qwertyuiasdfghjk";
		Version vs = new Version();
		vs.setMajor((short)1);
		vs.setMinor((short)0);
		
		oh.setOp("Reg");
		oh.setAppID(appID);
		
		String userID = "UserName";
		String challenge = "1234567890";
		String key = "password";
		// The HMAC depends on the user id, the challenge and the key, so the check below rebuilds
		// ServerData from the same values.
		ServerData sData = new ServerData(userID, challenge);
		String hmaced = sData.generateHMAC(key);
		
		// The header carries the HMAC string, not the raw user id or challenge.
		oh.setServerData(hmaced);
		
		try {
			oh.validate();
			
			System.out.println("*** validate-encode\n");
			String encoded = oh.toJSON();
			System.out.println("toJSON : "+encoded.toString());
			
			OperationHeader oh1 = new OperationHeader();
			oh1.fromJSON(encoded);
			oh1.validate();
			
			System.out.println("\n*** validate-decode");
			
			ServerData sData1 = new ServerData(userID, challenge);
			sData1.verifyHMAC(hmaced, key);
			
		} catch(InvalidException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Round-trips a registration response that carries JSON-encoded final challenge params and one
	 * registration assertion.
	 */
	@Test
	public void testRegistrationResponse() {
		System.out.println("\n======= Registration Response =======");
		
		RegistrationResponse regResp = new RegistrationResponse();
			
		regResp.setAppID("https://www.app.example/");
		
		FinalChallengeParams fcp = new FinalChallengeParams();
		fcp.setAppID("https://www.app.example/");
		fcp.setChallenge(null);
		fcp.setFacetID("android-app");
		ChannelBinding channelBinding = new ChannelBinding();
		channelBinding.setServerEndPoint("https://123.456.789.000");
		channelBinding.setTlsServerCertificate("TLS Server Certificate is here");
		fcp.setChannelBinding(channelBinding);
		
		// The final challenge params are stored as their JSON text, not as an object.
		regResp.setFCParams(fcp.toJSON());
		
		AuthenticatorRegistrationAssertion assertion = new AuthenticatorRegistrationAssertion();
		assertion.setAssertion("Key Registration Data is here");
		assertion.setAssertionScheme("UAFV1TLV");
		
		regResp.addAssertion(assertion);
		
		String encoded=null;
		try{
			regResp.validate();
			System.out.println("*** validate-encode\n");
			encoded = regResp.toJSON();
			System.out.println("toJSON : "+regResp.toJSON().toString());
		} catch(InvalidException e) {
			e.printStackTrace();
		}
		
		// Any exception from the decode or the second validate is printed here, including one
		// caused by encoded still being null.
		try{
			RegistrationResponse regResp1 = new RegistrationResponse();
			regResp1.fromJSON(encoded);
			regResp1.validate();
			System.out.println("\n*** validate-decode");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The same round trip for final challenge params alone, with the challenge set to a value
	 * rather than null.
	 */
	@Test
	public void testFinalChallengeParams() {
		System.out.println("\n======= Final Challenge Params =======");
		
		FinalChallengeParams fcp = new FinalChallengeParams();
		
		fcp.setAppID("https://www.app.example/");
		fcp.setChallenge("1234567890");
		fcp.setFacetID("android-app");
		ChannelBinding tlsData = new ChannelBinding();
		tlsData.setServerEndPoint("https://123.456.789.000");
		tlsData.setTlsServerCertificate("TLS Server Certificate is here");
		fcp.setChannelBinding(tlsData);		
		
		String fcp_encoded=null;
		try{
			fcp.validate();
			System.out.println("*** validate-encode\n");
			fcp_encoded = fcp.toJSON();
			System.out.println("toJSON : "+fcp_encoded.toString());
			
			// The decode runs only after the encode has succeeded, because both sit in the same
			// try block.
			FinalChallengeParams fcp1 = new FinalChallengeParams();
			fcp1.fromJSON(fcp_encoded);
			fcp1.validate();
			System.out.println("\n*** validate-decode");
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Round-trips an authentication request that has one text transaction and a policy with one
	 * accepted criterion.
	 */
	@Test
	public void testAuthenticationRequest() {
		System.out.println("\n======= Authentication Request =======");
		AuthenticationRequest authReq = new AuthenticationRequest();
		authReq.setChallenge(null);
		authReq.setAppID("https://www.app.example/");
		Transaction t = new Transaction();
		t.setTextContent("This is the test message");
		Transaction[] ts = new Transaction[1];
		ts[0] = t;
		authReq.setTransaction(ts);

		Policy severPolicy = new Policy();
		ArrayList<MatchCriteria> authPolicy = new ArrayList<MatchCriteria>();
		MatchCriteria serverCriteria = new MatchCriteria();
		serverCriteria.addAAID("1234");
		authPolicy.add(serverCriteria);
		severPolicy.addAcceptedPolicy(authPolicy);
		authReq.setPolicy(severPolicy);

		String encoded=null;
		try{
			authReq.validate();
			System.out.println("*** validate-encode\n");
			encoded = authReq.toJSON();
			System.out.println("toJSON : "+encoded.toString());
		} catch(InvalidException e) {
			e.printStackTrace();
		}

		AuthenticationRequest authReq1 = new AuthenticationRequest();
		try{
			authReq1.fromJSON(encoded);
			authReq1.validate();
			System.out.println("\n*** validate-decode");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Round-trips an authentication response that carries final challenge params and one signed
	 * assertion.
	 */
	@Test
	public void testAuthenticationResponse() {
		System.out.println("\n======= Authentication Response =======");
		AuthenticationResponse authResp = new AuthenticationResponse();
		
		authResp.setAppID("https://www.app.example/");
		
		FinalChallengeParams fcp = new FinalChallengeParams();
		fcp.setAppID("https://www.app.example/");
		fcp.setChallenge(null);
		fcp.setFacetID("android-app");
		ChannelBinding channelBinding = new ChannelBinding();
		channelBinding.setServerEndPoint("https://123.456.789.000");
		channelBinding.setTlsServerCertificate("TLS Server Certificate is here");
		fcp.setChannelBinding(channelBinding);
		
		authResp.setFcParams(fcp.toJSON());
		
		AuthenticatorSignAssertion assertion = new AuthenticatorSignAssertion();
		assertion.setAssertionScheme("UAFV1TLV");
		assertion.setAssertion("Signed Data is here");
		
		authResp.addAssertion(assertion);
		
		String encoded = null;
		try{
			authResp.validate();
			System.out.println("*** validate-encode\n");
			encoded = authResp.toJSON();
			System.out.println("toJSON : "+encoded.toString());
		} catch(InvalidException e) {
			e.printStackTrace();
		}
		
		// Only InvalidException is caught here, so any other exception from fromJSON fails the
		// test.
		AuthenticationResponse authResp1 = new AuthenticationResponse();
		try{
			authResp1.fromJSON(encoded);
			authResp1.validate();
			System.out.println("\n*** validate-decode");
		} catch(InvalidException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Round-trips a deregistration request that names one authenticator by AAID and key id.
	 */
	@Test
	public void testDeregistrationRequest() {
		System.out.println("\n======= Deregistration Request =======");
		
		DeregistrationRequest dereq = new DeregistrationRequest(1);
		dereq.setAppID("https://www.app.example/");
		DeregisterAuthenticator authnr = new DeregisterAuthenticator();
		authnr.setAAID("1234#4567");
		authnr.setKeyID("0987654321");
		// The authenticator is placed at index 0, matching the argument 1 given to the
		// constructor.
		dereq.setAuthenticator(authnr, 0);
		
		String encoded = null;
		try{
			dereq.validate();
			System.out.println("*** validate-encode\n");
			encoded = dereq.toJSON();
			System.out.println("toJSON : "+encoded.toString());
		} catch(InvalidException e) {
			e.printStackTrace();
		}
		
		// The decoding instance is built with the same argument as the encoded one.
		DeregistrationRequest dereq1 = new DeregistrationRequest(1);
		try{
			dereq1.fromJSON(encoded);
			dereq1.validate();
			System.out.println("\n*** validate-decode");
		} catch(InvalidException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Reads a stored GetUAFRequest from a text file, parses its context string into a UAFContext,
	 * reads fields of the RP context and re-encodes the context.
	 */
	@Test
	public void testUAFContext()
	{
		// The file name is relative, so it resolves against the working directory of the test run.
		byte[] data = FileHelper.inputFile("requestAuthentication" +
				" - req.txt");
		String strData = new String(data);
		
		GetUAFRequest uafReq = null;
		try {
			uafReq = GetUAFRequest.fromJSON(strData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		UAFContext uContext = new UAFContext();
		try {
			// The context travels inside the request as a JSON string, so it needs a second
			// fromJSON on its own.
			uContext.fromJSON(uafReq.getContext());
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		// If the RP context lacks a user name, s is null and the isEmpty call below throws.
		String s = uContext.getRpContext().getUserName();
		uContext.getRpContext().getDeviceId();
		uContext.getRpContext().getRegistrationData();
		
		s.isEmpty();
		
		// Re-encoding after decoding checks that the parsed context can be serialised again.
		String encoded = uContext.toJSON();
		encoded.isEmpty();

	}
}
