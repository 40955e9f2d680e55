/*
 * Round-trips protocol and application message types through JSON and checks that fields survive:
 * versions, operation headers with extensions, final challenge params, match criteria, policies,
 * UAF request and response wrappers, server responses with tokens, and discovery data. Most tests
 * serialize with toJSON, parse the text with fromJSON into a new object, and compare fields or
 * toString output. Several tests only check that building, serializing or matching runs without
 * throwing. It also checks StatusCode message lookup for a known code and an unknown one.
 */
package etri.fido.uaf.test;

import etri.fido.uaf.application.Authenticator;
import etri.fido.uaf.application.DiscoveryData;
import etri.fido.uaf.application.FidoContext;
import etri.fido.uaf.application.GetUAFRequest;
import etri.fido.uaf.application.ReturnUAFRequest;
import etri.fido.uaf.application.RpContext;
import etri.fido.uaf.application.SendUAFResponse;
import etri.fido.uaf.application.ServerResponse;
import etri.fido.uaf.application.StatusCode;
import etri.fido.uaf.application.Token;
import etri.fido.uaf.application.UAFContext;
import etri.fido.uaf.metadata.MetadataStatement;
import etri.fido.uaf.protocol.AuthenticatorInfo;
import etri.fido.uaf.protocol.ChannelBinding;
import etri.fido.uaf.protocol.Extension;
import etri.fido.uaf.protocol.FinalChallengeParams;
import etri.fido.uaf.protocol.MatchCriteria;
import etri.fido.uaf.protocol.OperationHeader;
import etri.fido.uaf.protocol.Policy;
import etri.fido.uaf.protocol.RegistrationResponse;
import etri.fido.uaf.protocol.Version;
import etri.fido.uaf.util.FileHelper;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TestProtocolType {
	/**
	 * A parse failure is swallowed with ms left null, so the getKeyProtection call is where the
	 * test would then fail with NullPointerException.
	 */
	@Test
	public void testMetadata() {
		byte[] data = FileHelper.inputFile("rsassa_der_metadata.txt");
		String strData = new String(data);
		MetadataStatement ms = null;
		try {
			ms = MetadataStatement.fromJSON(strData);
		} catch (Exception e) {
			 
		}
		ms.getKeyProtection();
	}
	
	@Test
	public void testVersion() {
		Version v = new Version();
		String s = v.toJSON();
		
		Version v1 = new Version();
		try {
			v1.fromJSON(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Passes unless toString throws; the parsed fields are not compared.
		v1.toString();
	}
	
	@Test
	public void testOperationHeader() {
		OperationHeader oh = new OperationHeader();
		oh.setAppID("https://rp.example/");
		oh.setOp("Reg");
		Version v = new Version();

		oh.setVersion(v);

		Extension ext1 = new Extension();
		ext1.setId("etri.fido.extension");
		ext1.setData("Extension data)");
		ext1.setFail_if_unknown(false);
		Extension ext2 = new Extension();
		ext2.setId("etri.fido.extension");
		ext2.setData("Extension data)");
		ext2.setFail_if_unknown(false);
		oh.addExtension(ext1);
		oh.addExtension(ext2);

		String s = oh.toJSON();
		OperationHeader oh1 = new OperationHeader();
		try {
			oh1.fromJSON(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		oh1.toString();
		// Both extensions share one id, and both survive the round trip, so addExtension keeps
		// duplicates by id.
		assertEquals(2, oh1.getExtensions().length);
	}
	
	@Test
	public void testFinalChallengeParams() {
		FinalChallengeParams fcp = new FinalChallengeParams();

		fcp.setAppID("https://www.rp.example/");
		// A null challenge must still serialize.
		fcp.setChallenge(null);
		fcp.setFacetID("android-app");

		ChannelBinding channelBinding = new ChannelBinding();
		channelBinding.setServerEndPoint("https://123.456.789.000");
		channelBinding.setTlsServerCertificate("TLS Server Certificate is here");

		fcp.setChannelBinding(channelBinding);

		String fcp_encoded = null;
		fcp_encoded = fcp.toJSON();

		try {
			// The text is parsed back into the same object, so this shows only that the encoded
			// form parses.
			fcp.fromJSON(fcp_encoded);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println(fcp_encoded);
	}
	
	@Test
	public void testMatchCriteria() {
		MatchCriteria criteria1 = new MatchCriteria();
		criteria1.addAAID(new String("1234#0001"));
		criteria1.addAAID(new String("1234#0002"));
		criteria1.setUserVerification(2L);

		// Two AAIDs are added in turn, and the criteria carry user verification value 2.
		String aaids[] = criteria1.getAAIDs();
		aaids.toString();

		String encoded = null;
		encoded = criteria1.toJSON();
		
		MatchCriteria criteria2 = new MatchCriteria();
		try {
			// The round-trip result is not compared with criteria1; the test fails only if
			// something outside the catch throws.
			criteria2.fromJSON(encoded);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Authenticators with key IDs: the first holds 2222, the second 4444 and 5555, and the third
	 * none. Against getPolicyWithKeyID, the first shares one key ID with criteria 1111 to 3333,
	 * the second shares two with 4444 to 6666, and the third shares none with 7777 to 9999.
	 */
	AuthenticatorInfo[] getAuthenticatorInfo() {
		String[] keyID1 = new String[1];
		keyID1[0] = "2222";
		
		String[] keyID2 = new String[2];
		keyID2[0] = "4444";
		keyID2[1] = "5555";
		
		String[] keyID3 = new String[3];
		keyID3[0] = "7777";
		keyID3[1] = "8888";
		keyID3[2] = "9999";

		AuthenticatorInfo[] authInfos = new AuthenticatorInfo[3];  
		
		int i = 0;
		AuthenticatorInfo authInfo1 = new AuthenticatorInfo();
		authInfo1.setAAID("0013#0001");
		authInfo1.setKeyID(keyID1);
		authInfo1.setUserVerification(new Integer(2));
		authInfo1.setAttachmentHint(1);
		authInfos[i++] = authInfo1;
		
		AuthenticatorInfo authInfo2 = new AuthenticatorInfo();
		authInfo2.setAAID("0013#0002");
		authInfo2.setKeyID(keyID2);
		authInfo2.setUserVerification(new Integer(72));
		authInfos[i++] = authInfo2;
		
		AuthenticatorInfo authInfo3 = new AuthenticatorInfo();
		authInfo3.setAAID("0013#0003");
		authInfo3.setUserVerification(new Integer(4));
		authInfos[i++] = authInfo3;
		
		return authInfos;
	}
	
	/**
	 * Two accepted alternatives: the first holds one criterion for 0013#0001, and the second holds
	 * two criteria, 0013#0002 and 0013#0003. In UAF policy terms, each inner list is one
	 * acceptable combination.
	 */
	Policy getPolicyWithAAID() {
		Policy severPolicy = new Policy();
		ArrayList<MatchCriteria> authPolicy1 = new ArrayList<MatchCriteria>();
		ArrayList<MatchCriteria> authPolicy2 = new ArrayList<MatchCriteria>();
		MatchCriteria criteria1 = new MatchCriteria();
		criteria1.addAAID(new String("0013#0001"));
		MatchCriteria criteria2 = new MatchCriteria();
		criteria2.addAAID(new String("0013#0002"));
		MatchCriteria criteria3 = new MatchCriteria();
		criteria3.addAAID(new String("0013#0003"));
		authPolicy1.add(criteria1);

		authPolicy2.add(criteria2);
		authPolicy2.add(criteria3);

		// The order of addAcceptedPolicy calls sets the order of the alternatives; the following
		// serialization is only required not to throw.
		severPolicy.addAcceptedPolicy(authPolicy1);
		severPolicy.addAcceptedPolicy(authPolicy2);

		// Test
		String encoded = severPolicy.toJSON();
		
		return severPolicy;
	}
	
	/**
	 * Same shape as getPolicyWithAAID, with each criterion also limited to three key IDs.
	 */
	Policy getPolicyWithKeyID() {
		String[] keyID1 = new String[3];
		keyID1[0] = "1111";
		keyID1[1] = "2222";
		keyID1[2] = "3333";
		
		String[] keyID2 = new String[3];
		keyID2[0] = "4444";
		keyID2[1] = "5555";
		keyID2[2] = "6666";
		
		String[] keyID3 = new String[3];
		keyID3[0] = "7777";
		keyID3[1] = "8888";
		keyID3[2] = "9999";
		
		Policy severPolicy = new Policy();
		ArrayList<MatchCriteria> authPolicy1 = new ArrayList<MatchCriteria>();
		ArrayList<MatchCriteria> authPolicy2 = new ArrayList<MatchCriteria>();
		MatchCriteria criteria1 = new MatchCriteria();
		criteria1.addAAID(new String("0013#0001"));
		criteria1.setKeyIDs(keyID1);
		MatchCriteria criteria2 = new MatchCriteria();
		criteria2.addAAID(new String("0013#0002"));
		criteria2.setKeyIDs(keyID2);
		MatchCriteria criteria3 = new MatchCriteria();
		criteria3.addAAID(new String("0013#0003"));
		criteria3.setKeyIDs(keyID3);
		authPolicy1.add(criteria1);

		authPolicy2.add(criteria2);
		authPolicy2.add(criteria3);

		severPolicy.addAcceptedPolicy(authPolicy1);
		severPolicy.addAcceptedPolicy(authPolicy2);

		// Test
		String encoded = severPolicy.toJSON();
		
		return severPolicy;
	}
	
	/**
	 * The one accepted alternative holds a single criterion with user verification value 4.
	 */
	Policy getPolicyWithUserVerification() {
		Policy serverPolicy = new Policy();
		ArrayList<MatchCriteria> authPolicy1 = new ArrayList<MatchCriteria>();
		ArrayList<MatchCriteria> authPolicy2 = new ArrayList<MatchCriteria>();

		MatchCriteria criteria1 = new MatchCriteria();
		criteria1.setUserVerification(1042L);
		MatchCriteria criteria2 = new MatchCriteria();
		criteria2.setUserVerification(64L);
		MatchCriteria criteria3 = new MatchCriteria();
		criteria3.setUserVerification(4L);
		authPolicy1.add(criteria3);

		serverPolicy.addAcceptedPolicy(authPolicy1);
		
		// Test
		String encoded = serverPolicy.toJSON();
		if (encoded.isEmpty()) {
			
		}
		
		return serverPolicy;
	}
	
	@Test
	public void testPolicy() {
		Policy serverPolicy = null;
		
		serverPolicy = getPolicyWithKeyID();
		AuthenticatorInfo[] authenticators = getAuthenticatorInfo();
		// Matches the key-ID policy against the three authenticators; the two-dimensional result's
		// length is read but not asserted.
		AuthenticatorInfo[][] matched = serverPolicy.findMatches(authenticators);
		int n = matched.length;
		 
	}
	
	@Test
	public void testUAFReqnResp() throws Exception {
		RpContext rpc = new RpContext();
		rpc.setDeviceId("1234");
		rpc.setRegistrationData("user address");
		rpc.setUserName("abcd");
		
		FidoContext fidoc = new FidoContext();
		fidoc.setChannelBinding("setChannelBinding");
		fidoc.setPolicyID("login");
		fidoc.setTransactionText("setTransaction");
		fidoc.setUserID("userID");
		
		UAFContext uContext =  new UAFContext();
		uContext.setRpContext(rpc);
		uContext.setFidoContext(fidoc);
		
		GetUAFRequest request = new GetUAFRequest();
		request.setOp("Reg");
		request.setPreviousRequest("previousRequest");
		// The context is a serialized UAFContext stored as a string, so the request carries JSON
		// inside JSON and is read back by a second fromJSON on getContext.
		request.setContext(uContext.toJSON());
		
		String strRequest = request.toJSON();
		GetUAFRequest request2 =  null;
		try {
			request2 = GetUAFRequest.fromJSON(strRequest);
		} catch (Exception e) {
			return;
		}
		
		try {
			UAFContext uContext1 = new UAFContext();
			uContext1.fromJSON(request2.getContext());
			
			RpContext rpc1 = uContext1.getRpContext();
			String userName = rpc1.getUserName();
			assertEquals("abcd", userName);
			assertEquals("1234", rpc1.getDeviceId());
						
			FidoContext fidoc1 = uContext1.getFidoContext();
			userName = fidoc1.getUserID();
			assertEquals("userID", userName);
			assertEquals("setTransaction", fidoc1.getTransactionText());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
				
		// Equality rests on toString, so only the fields toString includes are compared.
		assertEquals(request.toString(), request2.toString());
		
		ReturnUAFRequest returnRequest = new ReturnUAFRequest();
		// uafRequest is left null, so the round trip must keep an absent request field.
		returnRequest.setStatusCode(1L);
		returnRequest.setUafRequest(null);
		returnRequest.setOp("Auth");
		returnRequest.setLifetimeMillis(1000L);
		String strReturnRequest = returnRequest.toJSON();
		ReturnUAFRequest returnRequest2 = null;
		try {
			returnRequest2 = ReturnUAFRequest.fromJSON(strReturnRequest);
		} catch (Exception e) {
			return;
		}
		assertEquals(returnRequest.toString(), returnRequest2.toString());
		// getLifetimeMillis returns a boxed Long, so a missing field reads as null, not 0.
		assertNull(ReturnUAFRequest.fromJSON("{\"op\":\"Auth\"}").getLifetimeMillis());	// no lifetime field
		
		SendUAFResponse sendRequest = new SendUAFResponse();
		sendRequest.setUafResponse("uafResponse");
		sendRequest.setContext("context");
		String strSendRequest = sendRequest.toJSON();
		SendUAFResponse sendRequest2 = null;
		try {
			sendRequest2 = SendUAFResponse.fromJSON(strSendRequest);
		} catch (Exception e) {
			return;
		}
		assertEquals(sendRequest.toString(), sendRequest2.toString());
	}

	@Test
	public void testServerResponseAndDiscoveryData() throws Exception {
		SendUAFResponse response = new SendUAFResponse();
		// The operation is never set; it is derived from the embedded response, and a serialized
		// RegistrationResponse reads back as "Reg".
		response.setUafResponse(new RegistrationResponse().toJSON());
		assertEquals("Reg", SendUAFResponse.fromJSON(response.toJSON()).getOperation());

		ServerResponse serverResponse = new ServerResponse();
		serverResponse.setStatusCode(1200);
		// Values starting with "session" get type HTTP_COOKIE and the rest get JWT. Each
		// setAdditionalToken call appends, so the JWT token ends up at index 1.
		for (String value : new String[] { "session=1", "eyJhbGciOi" }) {
			Token token = new Token();
			token.setType(value.startsWith("session") ? "HTTP_COOKIE" : "JWT");
			token.setValue(value);
			serverResponse.setAdditionalToken(token);
		}
		ServerResponse serverResponse2 = ServerResponse.fromJSON(serverResponse.toJSON());
		assertEquals(1200, serverResponse2.getStatusCode());
		assertEquals(2, serverResponse2.getAdditionalTokens().length);
		assertEquals("JWT", serverResponse2.getAdditionalTokens()[1].getType());
		assertEquals("eyJhbGciOi", serverResponse2.getAdditionalTokens()[1].getValue());

		Authenticator authenticator = new Authenticator();
		authenticator.setAaid("0013#0001");
		// 15880 is an int constant within short range, up to 32767, so it can initialise a Short
		// array.
		authenticator.setAttestationTypes(new Short[] { 15880 });
		DiscoveryData discovery = new DiscoveryData();
		discovery.setClientVendor("ETRI");
		discovery.setAvailableAuthenticators(new Authenticator[] { authenticator });
		DiscoveryData discovery2 = new DiscoveryData();
		discovery2.fromJSON(discovery.toJSON());
		assertEquals("ETRI", discovery2.getClientVendor());
		assertEquals("0013#0001", discovery2.getAvailableAuthenticators()[0].getAaid());
		// The getter returns Short objects, so the expected value is boxed with Short.valueOf to
		// compare like types.
		assertEquals(Short.valueOf((short) 15880), discovery2.getAvailableAuthenticators()[0].getAttestationTypes()[0]);

		// E1498 maps to the fixed message "Unacceptable Content.".
		assertEquals("Unacceptable Content.", StatusCode.getStatusMessage(StatusCode.E1498));
		// A code with no entry, such as 1234, gets the fallback text "No error message".
		assertEquals("No error message", StatusCode.getStatusMessage(1234));
	}
}
