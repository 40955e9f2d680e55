/*
 * Runs one UAF registration, one transaction-confirmation authentication and one deregistration in
 * a single process, with this program acting as relying party, client and authenticator. Each step
 * builds a server message object, passes its JSON to a client processor along with FACET_ID and
 * the trusted facets, has the authenticator sign TLV data bound to the SHA-256 of the client's
 * final challenge params, and hands the response JSON to RegResp or AuthResp for checking. The
 * steps share the key ID, the user key pair, the policy, the facets, the metadata map and
 * HMAC_KEY, so they must run in order: authentication needs the keys map filled by registration,
 * and deregistration reuses the registered key ID.
 */
package etri.fido.uaf.example;

import etri.fido.uaf.auth.assertion.AuthAssertion;
import etri.fido.uaf.auth.assertion.RegAssertion;
import etri.fido.uaf.auth.crypto.CryptoHelper;
import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.metadata.MetadataStatement;
import etri.fido.uaf.metadata.Registry;
import etri.fido.uaf.processor.AuthPubKey;
import etri.fido.uaf.processor.AuthReq;
import etri.fido.uaf.processor.AuthResp;
import etri.fido.uaf.processor.DeregReq;
import etri.fido.uaf.processor.RegReq;
import etri.fido.uaf.processor.RegResp;
import etri.fido.uaf.protocol.AuthenticationRequest;
import etri.fido.uaf.protocol.AuthenticationResponse;
import etri.fido.uaf.protocol.AuthenticatorInfo;
import etri.fido.uaf.protocol.AuthenticatorRegistrationAssertion;
import etri.fido.uaf.protocol.AuthenticatorSignAssertion;
import etri.fido.uaf.protocol.ChannelBinding;
import etri.fido.uaf.protocol.DeregisterAuthenticator;
import etri.fido.uaf.protocol.DeregistrationRequest;
import etri.fido.uaf.protocol.FinalChallengeParams;
import etri.fido.uaf.protocol.MatchCriteria;
import etri.fido.uaf.protocol.Policy;
import etri.fido.uaf.protocol.RegistrationRequest;
import etri.fido.uaf.protocol.RegistrationResponse;
import etri.fido.uaf.protocol.ServerData;
import etri.fido.uaf.protocol.Transaction;
import etri.fido.uaf.protocol.TrustedFacet;
import etri.fido.uaf.protocol.TrustedFacets;
import etri.fido.uaf.protocol.Version;
import etri.fido.uaf.util.Base64Helper;
import etri.fido.uaf.util.Base64URLHelper;
import etri.fido.uaf.util.ETRICertificate;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.spongycastle.asn1.x500.X500Name;

/**
 * 등록, 거래 확인 인증, 등록 해제를 한 번씩 수행하는 예제.
 * <p>
 * 신뢰 당사자(RP) 역할은 라이브러리로, 클라이언트(RegReq/AuthReq)와 인증장치
 * (RegAssertion/AuthAssertion, CryptoHelper, ETRICertificate) 역할도 이 프로젝트의 클래스로 수행한다.
 * <p>
 * 사용법: UAFExample &lt;user name&gt; &lt;transaction text&gt;
 */
public class UAFExample {
	/**
	 * Used both in every request and in serverFCParams, so the FC params the RP expects carry the
	 * same app ID the client saw.
	 */
	private static final String APP_ID = "https://www.app.example/";
	/**
	 * Listed as the only trusted facet and passed to both process() calls, so the client's facet
	 * check has a match.
	 */
	private static final String FACET_ID = "android:apk-key-hash:q/e9IaNQq0aVXc8lllq7i/AsAX0";
	private static final String AAID = "0013#0001";
	/**
	 * Shared secret for serverData: generateHMAC at 156 and 228 and verifyServerData at 200 and
	 * 261 must use the same key and user name, or the responses are refused.
	 */
	private static final String HMAC_KEY = "server-data-key";
	/**
	 * Sign algorithm and key format appear in the metadata, in key generation and in the
	 * assertions; all of these must agree.
	 */
	private static final short SIGN_ALG = Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_Raw;
	private static final short KEY_FORMAT = Registry.UAF_Alg_Key_ECC_X962_Raw;

	public static void main(String[] args) throws Exception {
		// Missing arguments become empty strings rather than ending the program.
		String userName = args.length > 0 ? args[0] : "";
		String text = args.length > 1 ? args[1] : "";

		// 인증장치: 키쌍, 루트 인증서와 그 루트가 서명한 attestation 인증서
		KeyPair rootKeyPair = ETRICertificate.generateRSAKeyPair();
		X500Name rootDN = new X500Name("C=KR,O=ETRI,CN=FIDO_Root");
		// Self-signed: the root key signs its own certificate, so subject and issuer are both
		// rootDN.
		X509Certificate rootCert = ETRICertificate.createCertificate(rootKeyPair.getPublic(), rootKeyPair.getPrivate(), rootDN, rootDN, true);
		KeyPair attKeyPair = CryptoHelper.generateKeyPair(SIGN_ALG);
		// The attestation certificate holds the attestation public key but is signed by the root
		// private key, giving a one-certificate chain that ends at the root listed in the metadata
		// at 135.
		X509Certificate attCert = ETRICertificate.createCertificate(attKeyPair.getPublic(), rootKeyPair.getPrivate(), new X500Name("C=KR,O=ETRI,CN=" + AAID), rootDN, false);
		// A separate key pair from the attestation one: its public key is registered in the KRD
		// and later verifies the authentication signature.
		KeyPair userKeyPair = CryptoHelper.generateKeyPair(SIGN_ALG);

		// RP: 인증장치의 metadata statement 와 신뢰하는 facet 목록
		MetadataStatement ms = new MetadataStatement();
		ms.setAaid(AAID);
		ms.setAuthenticatorVersion((short) 1);
		ms.setAssertionScheme("UAFV1TLV");
		ms.setAuthenticationAlgorithm(SIGN_ALG);
		ms.setPublicKeyAlgAndEncoding(KEY_FORMAT);
		ms.setAttestationType(new short[] { Registry.Tag_Attestation_Basic_Full });
		// The root goes in as Base64 of its DER encoding, the form CertPathValidator takes for
		// root certificates.
		ms.setAttestationRootCertificates(new String[] { Base64Helper.encodeToString(rootCert.getEncoded()) });
		Map<String, MetadataStatement> metadata = new HashMap<String, MetadataStatement>();
		// The map key is the same AAID string the assertions and the match criteria carry.
		metadata.put(AAID, ms);
		TrustedFacet facet = new TrustedFacet();
		facet.setVersion(new Version());
		facet.setIds(new String[] { FACET_ID });
		TrustedFacets facets = new TrustedFacets();
		facets.setTrustedFacets(new TrustedFacet[] { facet });
		// One criteria list holding one AAID makes a policy that accepts only this authenticator.
		MatchCriteria criteria = new MatchCriteria();
		criteria.addAAID(AAID);
		ArrayList<MatchCriteria> accepted = new ArrayList<MatchCriteria>();
		accepted.add(criteria);
		Policy policy = new Policy();
		policy.addAcceptedPolicy(accepted);

		// 1. RP: 등록 요청
		RegistrationRequest regRequest = new RegistrationRequest();
		// The challenge is read back through getChallenge() below, for serverData and for the
		// expected FC params at 204, rather than kept in a local.
		regRequest.setChallenge(null);
		regRequest.setAppID(APP_ID);
		regRequest.setUserName(userName);
		regRequest.setPolicy(policy);
		// serverData is an HMAC over the user name and this request's challenge; it travels in the
		// header and is checked at 200.
		regRequest.getHeader().setServerData(new ServerData(userName, regRequest.getChallenge()).generateHMAC(HMAC_KEY));
		try {
			regRequest.validate();
		} catch (InvalidException e) {
			System.out.println("Registration request refused: " + e.getMessage());
			return;
		}

		// 2. 클라이언트: 요청 검사, final challenge params
		RegReq regReq = new RegReq();
		regReq.setAuthenticatorInfos(new AuthenticatorInfo[] { authenticatorInfo() });
		regReq.setTrustedFacets(facets.toJSON());
		regReq.parseMessage(regRequest.toJSON());
		// FACET_ID is the caller's facet; getFinalChallengeParams() is read only after process()
		// has run.
		regReq.process(FACET_ID, null);
		String fcParams = regReq.getFinalChallengeParams();

		// 3. 인증장치: KRD 를 attestation 키로 서명 (basic full attestation)
		byte[] keyId = new byte[32];
		// 32 random bytes; the same keyId is reused at 248 so the authentication assertion names
		// the registered key.
		CryptoHelper.generateRandom(keyId);
		RegAssertion krd = new RegAssertion();
		krd.setAAID(AAID.getBytes());
		krd.setAuthenticatorVersion((short) 1);
		krd.setAuthenticationMode((byte) 1);
		krd.setSignatureAlgAndEncoding(SIGN_ALG);
		krd.setPublicKeyAlgAndEncoding(KEY_FORMAT);
		// The authenticator signs the SHA-256 of the FC params string's bytes, while the response
		// carries the string itself at 194.
		krd.setFinalChallenge(CryptoHelper.hashWithSHA256(fcParams.getBytes()));
		krd.setKeyId(keyId);
		krd.setSignCounter(0);
		krd.setRegCounter(0);
		krd.setPublicKey(CryptoHelper.getPublicKeyBytesfromPublicKey(userKeyPair.getPublic(), KEY_FORMAT, SIGN_ALG));
		// Basic full attestation: the KRD is signed by the attestation key and the certificate
		// chain rides along.
		krd.setAttestationBasicFull(true);
		krd.setCertificates(new byte[][] { attCert.getEncoded() });
		// Must come after every KRD field is set, since encode_KRD() serialises those fields; a
		// change after signing would alter the signed bytes.
		krd.setSignature(CryptoHelper.sign(attKeyPair.getPrivate(), krd.encode_KRD(), SIGN_ALG));
		AuthenticatorRegistrationAssertion regAssertion = new AuthenticatorRegistrationAssertion();
		regAssertion.setAssertionScheme("UAFV1TLV");
		regAssertion.setAssertion(Base64URLHelper.encodeToString(krd.encode()));
		RegistrationResponse regResponse = new RegistrationResponse();
		// The header is copied from the request as the client parsed it, so serverData from 156
		// returns to the RP.
		regResponse.setHeader(regReq.getRegisterRequest().getHeader());
		regResponse.setFCParams(fcParams);
		regResponse.addAssertion(regAssertion);

		// 4. RP: 등록 응답 검증, 등록된 키 보관
		RegResp regResp = new RegResp();
		regResp.parseMessage(regResponse.toJSON());
		// A nonzero result means the HMAC did not match; this check runs before the assertions are
		// examined.
		if (regResp.verifyServerData(userName, HMAC_KEY) != 0) {
			System.out.println("Registration refused: serverData");
			return;
		}
		// The RP rebuilds the FC params it expects from its own challenge and facets instead of
		// taking them from the response.
		regResp.setFCParams(serverFCParams(regRequest.getChallenge(), facets));
		regResp.setServerPolicy(policy);
		regResp.setMetadataStatements(metadata);
		// Null means refusal; otherwise the accepted assertions are returned.
		AuthenticatorRegistrationAssertion[] registered = regResp.verify();
		if (registered == null) {
			System.out.println("Registration refused");
			return;
		}
		Map<String, AuthPubKey> keys = new HashMap<String, AuthPubKey>();
		for (AuthenticatorRegistrationAssertion ara : registered) {
			// Keys are stored under the key ID string, holding the base64url public key, its
			// format and the sign algorithm, for AuthResp at 267.
			keys.put(ara.getKeyID(), new AuthPubKey(ara.getPublicKey(), ara.getPublicKeyAlgAndEncoding(), ara.getSignatureAlgAndEncoding()));
		}
		String keyID = registered[0].getKeyID();
		System.out.println("Registration verified: " + registered.length + " assertion(s), AAID " + registered[0].getAAID() + ", key ID " + keyID);

		// 5. RP: 거래 내용을 담은 인증 요청, 인증장치는 거래 내용 해시를 서명 (authentication mode 2)
		AuthenticationRequest authRequest = new AuthenticationRequest();
		authRequest.setChallenge(null);
		authRequest.setAppID(APP_ID);
		authRequest.setPolicy(policy);
		Transaction transaction = new Transaction();
		transaction.setContentType(Transaction.text);
		transaction.setTextContent(text);
		authRequest.setTransaction(new Transaction[] { transaction });
		authRequest.getHeader().setServerData(new ServerData(userName, authRequest.getChallenge()).generateHMAC(HMAC_KEY));
		// Unlike 158, a failing validate() here is not caught and ends main with the exception.
		authRequest.validate();

		AuthReq authReq = new AuthReq();
		authReq.setAuthenticatorInfos(new AuthenticatorInfo[] { authenticatorInfo() });
		authReq.setTrustedFacets(facets.toJSON());
		authReq.parseMessage(authRequest.toJSON());
		authReq.process(FACET_ID, null);
		String authFCParams = authReq.getFinalChallengeParams();

		AuthAssertion signedData = new AuthAssertion();
		signedData.setAAID(AAID.getBytes());
		signedData.setAuthenticatorVersion((short) 1);
		// Mode 2 means a transaction was shown, so a transaction content hash is included at 247.
		signedData.setAuthenticationMode((byte) 2);
		signedData.setSignatureAlgAndEncoding(SIGN_ALG);
		byte[] nonce = new byte[8];
		CryptoHelper.generateRandom(nonce);
		signedData.setAuthnrNonce(nonce);
		signedData.setFinalChallenge(CryptoHelper.hashWithSHA256(authFCParams.getBytes()));
		// Hashes the text of transaction 0 as the client parsed it; the request carries only one
		// transaction.
		signedData.setTrContentHash(CryptoHelper.hashWithSHA256(authReq.getAuthReq().getTransaction()[0].getTextContent().getBytes()));
		signedData.setKeyId(keyId);
		// Counter 1, following the 0 set at registration.
		signedData.setSignCounter(1);
		// Signed with the user's private key over encode_SignedData(), after all signed fields are
		// set.
		signedData.setSignature(CryptoHelper.sign(userKeyPair.getPrivate(), signedData.encode_SignedData(), SIGN_ALG));
		AuthenticatorSignAssertion signAssertion = new AuthenticatorSignAssertion();
		signAssertion.setAssertionScheme("UAFV1TLV");
		signAssertion.setAssertion(Base64URLHelper.encodeToString(signedData.encode()));
		AuthenticationResponse authResponse = new AuthenticationResponse();
		authResponse.setHeader(authReq.getAuthReq().getHeader());
		authResponse.setFcParams(authFCParams);
		authResponse.addAssertion(signAssertion);

		AuthResp authResp = new AuthResp();
		authResp.parseMessage(authResponse.toJSON());
		if (authResp.verifyServerData(userName, HMAC_KEY) != 0) {
			System.out.println("Authentication refused: serverData");
			return;
		}
		authResp.setFCParams(serverFCParams(authRequest.getChallenge(), facets));
		authResp.setMetadataStatements(metadata);
		authResp.setPublicKey(keys);
		// The RP's own transactions let the verifier compare against what it sent.
		authResp.setTransactions(authRequest.getTransaction());
		AuthenticatorSignAssertion[] authenticated = authResp.verify();
		if (authenticated == null) {
			System.out.println("Authentication refused");
			return;
		}
		System.out.println("Authentication verified: " + authenticated.length + " assertion(s), key ID " + authenticated[0].getKeyID()
				+ ", sign counter " + authenticated[0].getSignCounter() + ", transaction \"" + transaction.getTextContent() + "\"");

		// 6. RP: 등록 해제 요청, 클라이언트가 읽음
		DeregisterAuthenticator authenticator = new DeregisterAuthenticator();
		authenticator.setAAID(AAID);
		authenticator.setKeyID(keyID);
		// Constructed with 1, and the single entry is filled at index 0 below.
		DeregistrationRequest deregRequest = new DeregistrationRequest(1);
		deregRequest.setAppID(APP_ID);
		deregRequest.setAuthenticator(authenticator, 0);
		deregRequest.validate();
		DeregReq deregReq = new DeregReq();
		deregReq.parseMessage(deregRequest.toJSON());
		// Only index 0 is printed, matching the one entry set at 283.
		DeregisterAuthenticator[] deregistered = deregReq.process();
		System.out.println("Deregistration message: " + deregReq.getDeregistrationRequest().toJSON());
		System.out.println("Deregistration: AAID " + deregistered[0].getAAID() + ", key ID " + deregistered[0].getKeyID());
	}

	/**
	 * RP 가 보낸 요청에서 기대하는 final challenge params
	 */
	private static FinalChallengeParams serverFCParams(String challenge, TrustedFacets facets) {
		// Every field comes from RP-held values; channel binding is a fresh default object.
		FinalChallengeParams fcp = new FinalChallengeParams();
		fcp.setAppID(APP_ID);
		fcp.setChallenge(challenge);
		fcp.setTrustedFacets(facets);
		fcp.setChannelBinding(new ChannelBinding());
		return fcp;
	}

	/**
	 * A new object each call, naming only the AAID the policy accepts.
	 */
	private static AuthenticatorInfo authenticatorInfo() {
		AuthenticatorInfo info = new AuthenticatorInfo();
		info.setAAID(AAID);
		return info;
	}
}
