/*
 * JUnit tests for the rules that the UAF protocol classes apply to requests: policy matching of
 * authenticators, flag and algorithm checks in MatchCriteria, trusted facets, ServerData HMACs,
 * FinalChallengeParams comparison and field validation. Small static builders make the fixtures.
 * Each test builds its own objects, so the tests share only the FACET_ID constant.
 */
package etri.fido.uaf.test;

import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.protocol.AuthenticatorInfo;
import etri.fido.uaf.protocol.ChannelBinding;
import etri.fido.uaf.protocol.DeregisterAuthenticator;
import etri.fido.uaf.protocol.FinalChallengeParams;
import etri.fido.uaf.protocol.MatchCriteria;
import etri.fido.uaf.protocol.Policy;
import etri.fido.uaf.protocol.RegistrationRequest;
import etri.fido.uaf.protocol.ServerData;
import etri.fido.uaf.protocol.TrustedFacet;
import etri.fido.uaf.protocol.TrustedFacets;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class TestRequestRules {
	private static final String FACET_ID = "android:apk-key-hash:q/e9IaNQq0aVXc8lllq7i/AsAX0";

	/**
	 * An empty keyIDs varargs leaves the key ID null rather than an empty array, so such an
	 * authenticator counts as having no registered keys.
	 */
	private static AuthenticatorInfo info(String aaid, int userVerification, String... keyIDs) {
		AuthenticatorInfo info = new AuthenticatorInfo();
		info.setAAID(aaid);
		info.setUserVerification(userVerification);
		info.setKeyID(keyIDs.length == 0 ? null : keyIDs);
		return info;
	}

	private static MatchCriteria aaid(String aaid) {
		MatchCriteria criteria = new MatchCriteria();
		criteria.addAAID(aaid);
		return criteria;
	}

	/**
	 * Each varargs array becomes one accepted set; the assertions below show that every criterion
	 * in a set must be met for that set to match.
	 */
	private static Policy policy(MatchCriteria[]... accepted) {
		Policy policy = new Policy();
		for (MatchCriteria[] set : accepted) {
			policy.addAcceptedPolicy(new ArrayList<MatchCriteria>(Arrays.asList(set)));
		}
		return policy;
	}

	/**
	 * Puts all the given IDs into a single TrustedFacet and wraps it in a one-element
	 * TrustedFacets.
	 */
	private static TrustedFacets facets(String... ids) {
		TrustedFacet facet = new TrustedFacet();
		facet.setIds(ids);
		TrustedFacets facets = new TrustedFacets();
		facets.setTrustedFacets(new TrustedFacet[] { facet });
		return facets;
	}

	@Test
	public void policyFindMatches() {
		AuthenticatorInfo one = info("0013#0001", 2), two = info("0013#0002", 4), three = info("0013#0003", 4);
		AuthenticatorInfo[] infos = { one, two, three };
		Policy policy = policy(new MatchCriteria[] { aaid("0013#0001") }, new MatchCriteria[] { aaid("0013#0002"), aaid("0013#0003") });
		// The result holds one row per accepted set that matched, with authenticators in input
		// order: the first set gives {one}, and the second gives {two, three}.
		AuthenticatorInfo[][] matched = policy.findMatches(infos);
		assertEquals(2, matched.length);
		assertArrayEquals(new AuthenticatorInfo[] { one }, matched[0]);
		assertArrayEquals(new AuthenticatorInfo[] { two, three }, matched[1]);

		policy.addDisallowedCriteria(aaid("0013#0002"));
		assertEquals(1, policy.findMatches(infos).length);		// the second set needs both its criteria met
		policy.addDisallowedCriteria(aaid("0013#0001"));
		policy.addDisallowedCriteria(aaid("0013#0003"));
		// Once every AAID is disallowed, findMatches returns null, not an empty array.
		assertNull(policy.findMatches(infos));

		MatchCriteria keyIDs = aaid("0013#0001");
		keyIDs.setKeyIDs(new String[] { "1111", "2222" });
		AuthenticatorInfo registered = info("0013#0001", 2, "2222", "3333");
		// The criteria keys {1111, 2222} meet the registered keys {2222, 3333}; the match keeps
		// only the shared 2222. The keyless authenticator is left out.
		matched = policy(new MatchCriteria[] { keyIDs }).findMatches(new AuthenticatorInfo[] { registered, info("0013#0001", 2) });
		assertEquals(1, matched[0].length);
		assertArrayEquals(new String[] { "2222" }, matched[0][0].getKeyID());
		// The JSON round trip checks that the narrowed key ID list survives serialisation.
		AuthenticatorInfo parsed = new AuthenticatorInfo();
		parsed.fromJSON(matched[0][0].toJSON());
		assertArrayEquals(new String[] { "2222" }, parsed.getKeyID());

		MatchCriteria passcode = new MatchCriteria();
		passcode.setUserVerification(4);
		// A userVerification of 4 selects two and three, which use 4, but not one, which uses 2.
		assertArrayEquals(new AuthenticatorInfo[] { two, three }, policy(new MatchCriteria[] { passcode }).findMatches(infos)[0]);
		// 6 is 4|2 and contains the required 4 bit, so it matches; 2 lacks that bit.
		assertTrue(passcode.matchesUserVerification(6));
		assertFalse(passcode.matchesUserVerification(2));
		assertFalse(passcode.matchesUserVerification(0x400 | 4 | 2));		// uvmAll must be the same
	}

	@Test
	public void matchCriteriaFlagsOverlapAndAlgorithmsEqual() {
		MatchCriteria criteria = new MatchCriteria();
		// Each flag criterion is 2|4 = 6; a value matches if it shares any bit with it, so 14
		// passes and 1 fails.
		criteria.setKeyProtection((short) (2 | 4));
		criteria.setMatcherProtection((short) (2 | 4));
		criteria.setAttachmentHint(1 | 2);
		criteria.setTcDisplay((short) (1 | 2));
		assertTrue(criteria.matchesKeyProtection(2 | 4 | 8));
		assertTrue(criteria.matchesMatcherProtection(2 | 4));
		assertTrue(criteria.matchesAttachmentHint(1 | 2));
		assertTrue(criteria.matchesTCDisplay((short) (1 | 2)));
		assertFalse(criteria.matchesKeyProtection(1));

		// Algorithms match only by equality with a listed value, so 1 passes and 3 fails.
		criteria.setAuthenticationAlgorithms(new Short[] { 1 });
		assertTrue(criteria.matchesAuththencationAlgorithms((short) 1));
		assertFalse(criteria.matchesAuththencationAlgorithms((short) 3));
	}

	@Test
	public void trustedFacetsAndServerData() {
		TrustedFacets facets = facets(FACET_ID, "android:apk-key-hash:3VECdyRWQM2wMDZQsAueZd6UckE");
		assertTrue(facets.verifyFacetID("android:apk-key-hash:3VECdyRWQM2wMDZQsAueZd6UckE"));
		assertFalse(facets.verifyFacetID("android:apk-key-hash:YHNHKiwobCkMLtCQw8XmVcR/A+s"));

		// The HMAC covers the user name and challenge under the given key; changing any one of the
		// three makes verifyHMAC fail.
		String hmac = new ServerData("alice", "challenge1").generateHMAC("key");
		assertTrue(new ServerData("alice", "challenge1").verifyHMAC(hmac, "key"));
		assertFalse(new ServerData("alice", "challenge2").verifyHMAC(hmac, "key"));
		assertFalse(new ServerData("mallory", "challenge1").verifyHMAC(hmac, "key"));
		assertFalse(new ServerData("alice", "challenge1").verifyHMAC(hmac, "other key"));
	}

	/**
	 * Fixes the facet ID and trusted facets to FACET_ID, so that only appID, challenge and
	 * channel-binding endpoint differ between instances.
	 */
	private static FinalChallengeParams fcp(String appID, String challenge, String serverEndPoint) {
		FinalChallengeParams fcp = new FinalChallengeParams();
		fcp.setAppID(appID);
		fcp.setChallenge(challenge);
		fcp.setFacetID(FACET_ID);
		ChannelBinding cb = new ChannelBinding();
		cb.setServerEndPoint(serverEndPoint);
		fcp.setChannelBinding(cb);
		fcp.setTrustedFacets(facets(FACET_ID));
		return fcp;
	}

	@Test
	public void finalChallengeParamsVerify() throws Exception {
		FinalChallengeParams client = fcp("https://www.app.example/", "challenge1", "endpoint");
		// With the second argument true, the channel bindings must agree; with false, a different
		// endpoint still verifies.
		assertTrue(client.verify(fcp("https://www.app.example/", "challenge1", "endpoint"), true));
		assertTrue(client.verify(fcp("https://www.app.example/", "challenge1", "other endpoint"), false));

		assertEquals("AppID mismatched", assertThrows(UAFException.class,
				() -> client.verify(fcp("https://other.example/", "challenge1", "endpoint"), true)).getMessage());
		assertEquals("Challenge value mismatched", assertThrows(UAFException.class,
				() -> client.verify(fcp("https://www.app.example/", "challenge2", "endpoint"), true)).getMessage());
		// Trusted facets that lack FACET_ID produce the facet mismatch.
		FinalChallengeParams otherFacets = fcp("https://www.app.example/", "challenge1", "endpoint");
		otherFacets.setTrustedFacets(facets("android:apk-key-hash:3VECdyRWQM2wMDZQsAueZd6UckE"));
		assertEquals("FacetID value mismatched", assertThrows(UAFException.class, () -> client.verify(otherFacets, true)).getMessage());
		// A channel-binding mismatch under the strict check is identified by code 1490 rather than
		// by its message.
		assertEquals(1490, assertThrows(UAFException.class,
				() -> client.verify(fcp("https://www.app.example/", "challenge1", "other endpoint"), true)).getCode());
	}

	@Test
	public void validateChecksFields() throws Exception {
		// With no user name set, validate fails with -10. A 129-character name gives -11. A null
		// challenge then passes once the name is valid, but a 3-byte challenge gives -11.
		RegistrationRequest reg = new RegistrationRequest();
		reg.setChallenge(null);
		reg.setPolicy(policy(new MatchCriteria[] { aaid("0013#0001") }));
		assertEquals(-10, assertThrows(InvalidException.class, reg::validate).getCode());
		// Builds 129 'u' characters by replacing the zero chars of a new array.
		reg.setUserName(new String(new char[129]).replace('\0', 'u'));
		assertEquals(-11, assertThrows(InvalidException.class, reg::validate).getCode());
		reg.setUserName("alice");
		reg.validate();
		reg.setChallenge(new byte[3]);
		assertEquals(-11, assertThrows(InvalidException.class, reg::validate).getCode());

		DeregisterAuthenticator authenticator = new DeregisterAuthenticator();
		// A 43-character base64url key ID is accepted, while the 7-character "AAECAwQ" below gives
		// -11.
		authenticator.setKeyID("AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8");
		authenticator.setAAID("0013#0001");
		authenticator.validate();
		// An AAID without '#' or split 3+5 instead of 4+4 fails with -12.
		authenticator.setAAID("00130001");
		assertEquals(-12, assertThrows(InvalidException.class, authenticator::validate).getCode());
		authenticator.setAAID("013#00001");
		assertEquals(-12, assertThrows(InvalidException.class, authenticator::validate).getCode());
		authenticator.setAAID("0013#0001");
		authenticator.setKeyID("AAECAwQ");
		assertEquals(-11, assertThrows(InvalidException.class, authenticator::validate).getCode());
	}
}
