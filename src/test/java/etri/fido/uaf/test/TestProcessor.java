/*
 * Drives the server-side UAF processors through registration and authentication using request and
 * response files. RegReq and AuthReq parse a request and hold its policy and transactions. RegResp
 * and AuthResp parse a client response and are given trusted facets, metadata statements, the
 * server policy or transactions, and public keys before their assertions are verified. Static
 * fields carry state between methods: the request objects go into regReq and authReq, and keyMap
 * collects registered public keys by key ID for authentication. Each test that needs this state
 * calls the producing methods itself first, so none relies on JUnit run order.
 */
package etri.fido.uaf.test;

import etri.fido.uaf.application.ReturnUAFRequest;
import etri.fido.uaf.application.SendUAFResponse;
import etri.fido.uaf.application.UAFMessage;
import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.metadata.MetadataStatement;
import etri.fido.uaf.processor.AuthPubKey;
import etri.fido.uaf.processor.AuthReq;
import etri.fido.uaf.processor.AuthResp;
import etri.fido.uaf.processor.RegReq;
import etri.fido.uaf.processor.RegResp;
import etri.fido.uaf.protocol.AuthenticationResponse;
import etri.fido.uaf.protocol.AuthenticatorInfo;
import etri.fido.uaf.protocol.AuthenticatorRegistrationAssertion;
import etri.fido.uaf.protocol.AuthenticatorSignAssertion;
import etri.fido.uaf.protocol.FinalChallengeParams;
import etri.fido.uaf.protocol.MatchCriteria;
import etri.fido.uaf.protocol.Policy;
import etri.fido.uaf.protocol.Transaction;
import etri.fido.uaf.protocol.TrustedFacet;
import etri.fido.uaf.protocol.TrustedFacets;
import etri.fido.uaf.protocol.Version;
import etri.fido.uaf.util.Base64URLHelper;
import etri.fido.uaf.util.FileHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class  TestProcessor {
	private String val = null;
	/**
	 * The only facet ID in the trusted facet list built below, and the one refusesUntrustedFacetID
	 * expects to be accepted.
	 */
	private final String facetID = "android:apk-key-hash:q/e9IaNQq0aVXc8lllq7i/AsAX0";
	/**
	 * Static because JUnit 4 creates a new instance for every test method, so an instance field
	 * would not keep keys between methods.
	 */
	private static Map<String, AuthPubKey> keyMap = new HashMap<>();
	
	private static RegReq regReq;
	private static AuthReq authReq;

	/**
	 * A parse failure is printed and null is returned, which makes getMetadataStatements throw
	 * NullPointerException at getAaid.
	 */
	public MetadataStatement readMetadataStatement(String fileName) {
		byte[] data = FileHelper.inputFile(fileName);
		String metaData = new String(data);
		MetadataStatement meta = null;
		try {
			meta = MetadataStatement.fromJSON(metaData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return meta;
	}
	
	/**
	 * Three authenticators with AAIDs 0013#0001 to 0013#0003 and user verification values 2, 72
	 * and 4; only the first sets an attachment hint. They are handed to RegReq and AuthReq before
	 * the request is parsed.
	 */
	AuthenticatorInfo[] getAuthenticatorInfo() {
		AuthenticatorInfo[] authInfos = new AuthenticatorInfo[3];  
		
		int i = 0;
		AuthenticatorInfo authInfo1 = new AuthenticatorInfo();
		authInfo1.setAAID("0013#0001");
		authInfo1.setUserVerification(new Integer(2));
		authInfo1.setAttachmentHint(1);
		authInfos[i++] = authInfo1;
		
		AuthenticatorInfo authInfo2 = new AuthenticatorInfo();
		authInfo2.setAAID("0013#0002");
		authInfo2.setUserVerification(new Integer(72));
		authInfos[i++] = authInfo2;
		
		AuthenticatorInfo authInfo3 = new AuthenticatorInfo();
		authInfo3.setAAID("0013#0003");
		authInfo3.setUserVerification(new Integer(4));
		authInfos[i++] = authInfo3;
		
		return authInfos;
	}
	
	
	/**
	 * Unwraps two JSON layers: the file holds a ReturnUAFRequest whose uafRequest string is itself
	 * a UAFMessage, and that message's protocol message is returned. A parse failure is printed,
	 * and the next getter then throws NullPointerException.
	 */
	String getUAFRequest(String fileName) {
		byte[] data1 = FileHelper.inputFile(fileName);
		String strData1 = new String(data1);
		ReturnUAFRequest sr = null;
		try {
			sr = ReturnUAFRequest.fromJSON(strData1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String msg = sr.getUafRequest();
		
		UAFMessage uMessage = null;
		try {
			uMessage = UAFMessage.fromJSON(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return uMessage.getUafProtocolMessage();
	}
	
	/**
	 * Returns the uafResponse string of a SendUAFResponse read from the file; a parse failure
	 * leaves uafResponse null, so the next getter throws NullPointerException.
	 */
	String getUAFResponse(String fileName) {
		byte[] data1 = FileHelper.inputFile(fileName);
		String strData1 = new String(data1);
		SendUAFResponse uafResponse = null;
		try {
			uafResponse = SendUAFResponse.fromJSON(strData1);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		String strProtocolMessage = uafResponse.getUafResponse();
		String op = uafResponse.getOperation();
		
		if (op.isEmpty()) {
			
		} else {
			
		}

		return strProtocolMessage;
	}
	
	/**
	 * Builds a trusted-facet list with one entry holding a default Version and only facetID, so
	 * any other facet ID is outside it.
	 */
	private TrustedFacets getTrustedFacets() {
		TrustedFacet tf = new TrustedFacet();
		Version vs = new Version();
		tf.setVersion(vs);
		String[] facetIDs = new String[1];
		facetIDs[0] = facetID;
		tf.setIds(facetIDs);

		TrustedFacet tfs[] = new TrustedFacet[1];
		tfs[0] = tf;

		TrustedFacets tList = new TrustedFacets();
		tList.setTrustedFacets(tfs);
		return tList;
	}

	/**
	 * Parses request.txt and processes it with both arguments null; parseRegResponse and
	 * refusesAAIDOutsidePolicyOrWithoutMetadata later read the policy from the stored object.
	 */
	@Test
	public void processRegisterRequest() {
		byte[] data = FileHelper.inputFile("request.txt");
		String strData = new String(data);
		RegReq regReq = new RegReq();
		regReq.setAuthenticatorInfos(getAuthenticatorInfo());
		try {
			regReq.parseMessage(strData);
			regReq.process(null, null);
		} catch (InvalidException e) {
			e.printStackTrace();
		} catch (UAFException e1) {
			e1.printStackTrace();
		}
		
		// The object is stored even when parsing or processing threw, because those exceptions are
		// only printed.
		TestProcessor.regReq = regReq;
	}

	@Test
	public void processAuthRequest() {
		byte[] data = FileHelper.inputFile("request.txt");
		String strData = new String(data);
		AuthReq authReq = new AuthReq();
		try {
			authReq.setAuthenticatorInfos(getAuthenticatorInfo());
			authReq.parseMessage(strData);
			// Same sequence as registration; processAuthResponseforServer reads the stored
			// request's transactions.
			authReq.process(null, null);
		} catch (InvalidException e) {
			e.printStackTrace();
		} catch (UAFException e1) {
			e1.printStackTrace();
		}
		 
		TestProcessor.authReq = authReq;
	}
	
	@Test
	public void processRegResponseforServer () {
		AuthenticatorRegistrationAssertion[] assertions = null;
		try {
			assertions = parseRegResponse().verify();
		} catch (UAFException e) {
			e.printStackTrace();
		} 
		// If verify throws, assertions stays null and this line throws NullPointerException,
		// failing the test.
		int n = assertions.length;
		for (AuthenticatorRegistrationAssertion ara : assertions) {
			// Each assertion's public key is stored with its key and signature encodings under its
			// key ID; a repeated key ID overwrites the earlier entry.
			keyMap.put(ara.getKeyID(), new AuthPubKey(ara.getPublicKey(), ara.getPublicKeyAlgAndEncoding(), ara.getSignatureAlgAndEncoding()));
		}
	}

	/**
	 * Maps AAID to statement for the single statement in metadata.txt; an assertion whose AAID is
	 * not a key here has no metadata, which verification rejects with code 1480.
	 */
	Map<String, MetadataStatement> getMetadataStatements() {
		MetadataStatement meta = readMetadataStatement("metadata.txt");
		Map<String, MetadataStatement> metaMap = new HashMap<String, MetadataStatement>();
		metaMap.put(meta.getAaid(), meta);
		return metaMap;
	}

	/**
	 * Builds a RegResp ready to verify. processRegisterRequest runs first so that the static
	 * regReq holds the server policy, and only then is the response parsed and configured.
	 */
	RegResp parseRegResponse() {
		processRegisterRequest();
		RegReq regReq = TestProcessor.regReq;

		byte[] data = FileHelper.inputFile("regResponse.txt");
		String strData = new String(data);
		RegResp regResp = new RegResp();
		try {
			regResp.parseMessage(strData);
		} catch (UAFException e1) {
			e1.printStackTrace();
		}

		String[] aaids = regResp.getAAIDs().toArray(); 
		
		// The final challenge params come from the parsed response itself and only gain the
		// trusted facet list.
		FinalChallengeParams fcp1 = regResp.getFCParams();
		fcp1.setTrustedFacets(getTrustedFacets());
		regResp.setFCParams(fcp1);
		regResp.setMetadataStatements(getMetadataStatements());

		regResp.setServerPolicy(regReq.getPolicy()); // 첫번째 요청을 보낼때 선언한 것을 가져온다.
		// The response's channel binding is not compared; with it left on, a differing binding
		// makes verify fail with code 1490.
		regResp.turnChannelBindingOff();
		return regResp;
	}
	
	@Test
	public void processAuthResponseforServer() {
		// Registration must run first so that keyMap holds the keys the authentication assertions
		// refer to. The auth request then supplies the transactions.
		processRegResponseforServer();
		processAuthRequest();
		AuthReq authReq = TestProcessor.authReq;
		 
		/* Test Using File */
		byte[] data = FileHelper.inputFile("authResponse.txt");
		AuthResp authResp = parseAuthResponse(new String(data));
		authResp.setPublicKey(keyMap);
		// Each assertion's transaction content is checked against these transactions; other text
		// fails with "Transaction verification failed".
		authResp.setTransactions(authReq.getAuthReq().getTransaction());
		
		AuthenticatorSignAssertion[] assertions = null;
		try {
			assertions = authResp.verify();
		} catch (UAFException e) {
			e.printStackTrace();
		}
		int n = assertions.length;
	}

	/**
	 * Configured like parseRegResponse, but needs no earlier request and sets no server policy;
	 * transactions and public keys are left to the caller.
	 */
	AuthResp parseAuthResponse(String strData) {
		AuthResp authResp = new AuthResp();
		
		try {
			authResp.parseMessage(strData);
		} catch (UAFException e1) {
			e1.printStackTrace();
		}

		String[] aaids = authResp.getAAIDs().toArray();
		FinalChallengeParams fcp1 = authResp.getFCParams();
		fcp1.setTrustedFacets(getTrustedFacets());
		authResp.setFCParams(fcp1);
		authResp.setMetadataStatements(getMetadataStatements());
		authResp.turnChannelBindingOff();
		return authResp;
	}

	@Test
	public void refusesUntrustedFacetID() throws Exception {
		String request = new String(FileHelper.inputFile("request.txt"));
		RegReq regReq = new RegReq();
		regReq.setAuthenticatorInfos(getAuthenticatorInfo());
		regReq.parseMessage(request);
		// Both processors get the trusted facet list as JSON before process, so the caller's facet
		// ID is checked against it.
		regReq.setTrustedFacets(getTrustedFacets().toJSON());
		AuthReq authReq = new AuthReq();
		authReq.setAuthenticatorInfos(getAuthenticatorInfo());
		authReq.parseMessage(request);
		authReq.setTrustedFacets(getTrustedFacets().toJSON());

		// A facet ID absent from the trusted list; process must refuse it with code -14 on both
		// processors.
		String otherFacetID = "android:apk-key-hash:YHNHKiwobCkMLtCQw8XmVcR/A+s";
		assertEquals(-14, assertThrows(UAFException.class, () -> regReq.process(otherFacetID, null)).getCode());
		assertEquals(-14, assertThrows(UAFException.class, () -> authReq.process(otherFacetID, null)).getCode());
		assertNotNull(authReq.process(facetID, null));
	}

	@Test
	public void refusesAAIDOutsidePolicyOrWithoutMetadata() throws Exception {
		// Baseline: with the request's policy and the metadata file in place, the first
		// registration assertion verifies.
		RegResp regResp = parseRegResponse();
		AuthenticatorRegistrationAssertion ara = regResp.getAssertions()[0];
		assertTrue(regResp.verifyAssertion(ara));

		// A policy that accepts only 0013#0002, which the assertion is expected not to match, so
		// verification fails with the policy message.
		MatchCriteria other = new MatchCriteria();
		other.addAAID("0013#0002");
		Policy otherPolicy = new Policy();
		otherPolicy.addAcceptedPolicy(new ArrayList<MatchCriteria>(Arrays.asList(other)));
		regResp.setServerPolicy(otherPolicy);
		assertEquals("AAID not in the server policy", assertThrows(UAFException.class, () -> regResp.verifyAssertion(ara)).getMessage());

		// Restoring the request's policy first means only the empty metadata map can cause this
		// failure, code 1480.
		regResp.setServerPolicy(TestProcessor.regReq.getPolicy());
		regResp.setMetadataStatements(new HashMap<String, MetadataStatement>());
		assertEquals(1480, assertThrows(UAFException.class, () -> regResp.verifyAssertion(ara)).getCode());
	}

	@Test
	public void refusesChangedTransactionUnregisteredKeyAndTamperedSignature() throws Exception {
		processRegResponseforServer();
		processAuthRequest();
		// The real transactions are kept so that later cases can restore them after the changed
		// one.
		Transaction[] transactions = TestProcessor.authReq.getAuthReq().getTransaction();
		String response = new String(FileHelper.inputFile("authResponse.txt"));

		AuthResp authResp = parseAuthResponse(response);
		// A transaction whose text differs from what the authenticator signed.
		Transaction changed = new Transaction();
		changed.setTextContent("Pay 9000 KRW to ACME");
		authResp.setTransactions(new Transaction[] { changed });
		authResp.setPublicKey(keyMap);
		AuthenticatorSignAssertion asa = authResp.getAssertions()[0];
		assertEquals("Transaction verification failed", assertThrows(UAFException.class, () -> authResp.verifyAssertion(asa)).getMessage());

		// Correct transactions but no registered keys, so the key lookup fails with code 1492.
		authResp.setTransactions(transactions);
		authResp.setPublicKey(new HashMap<String, AuthPubKey>());
		assertEquals(1492, assertThrows(UAFException.class, () -> authResp.verifyAssertion(asa)).getCode());

		// The response is parsed, and one assertion's TLV bytes are altered before being
		// re-encoded and run through parseAuthResponse, so every other field stays as recorded.
		AuthenticationResponse tampered = new AuthenticationResponse();
		tampered.fromJSON(response);
		byte[] tlv = Base64URLHelper.decode(tampered.getAssertions()[0].getAssertion());
		// XOR with 1 flips only the lowest bit, so a byte 0x5A becomes 0x5B.
		tlv[tlv.length - 1] ^= 0x01; // last byte of the signature
		tampered.getAssertions()[0].setAssertion(Base64URLHelper.encodeToString(tlv));
		AuthResp tamperedResp = parseAuthResponse(tampered.toJSON());
		tamperedResp.setTransactions(transactions);
		tamperedResp.setPublicKey(keyMap);
		assertEquals("Signature verification failed", assertThrows(UAFException.class, () -> tamperedResp.verifyAssertion(tamperedResp.getAssertions()[0])).getMessage());

		// channel binding is checked unless turned off
		AuthResp bound = new AuthResp();
		bound.parseMessage(response);
		// server is a JSON copy of the parsed params, taken before the endpoint is changed, so the
		// two differ in server endpoint.
		FinalChallengeParams server = new FinalChallengeParams();
		server.fromJSON(bound.getFCParams().toJSON());
		server.setTrustedFacets(getTrustedFacets());
		bound.getFCParams().getChannelBinding().setServerEndPoint("https://www.rp.example/");
		bound.setFCParams(server);
		bound.setMetadataStatements(getMetadataStatements());
		bound.setTransactions(transactions);
		bound.setPublicKey(keyMap);
		// turnChannelBindingOff is never called here, so verify compares the binding and fails
		// with code 1490.
		assertEquals(1490, assertThrows(UAFException.class, bound::verify).getCode());
	}
}
