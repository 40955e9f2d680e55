/*
 * Builds raw UAF TLV assertions by hand and checks the registration and authentication decoders:
 * encoded assertions must decode back to equal objects with the same signed bytes, and the
 * decoders must refuse the other assertion kind, duplicated fields, truncated input, unknown
 * critical tags, a missing key ID, and a mode-2 assertion lacking its 0x2E10 field.
 */
package etri.fido.uaf.test;

import etri.fido.uaf.auth.assertion.AuthAssertion;
import etri.fido.uaf.auth.assertion.AuthAssertionDecoder;
import etri.fido.uaf.auth.assertion.RegAssertion;
import etri.fido.uaf.auth.assertion.RegAssertionDecoder;
import etri.fido.uaf.auth.common.AuthException;
import etri.fido.uaf.util.TLVHelper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class TestAssertionTLV {
	// UAF TLV pieces: AAID, assertion info, final challenge, key ID, counters, public key, nonce, signature
	private static final byte[] AAID = tlv(0x2E0B, "0013#0001".getBytes());
	private static final byte[] REG_INFO = tlv(0x2E0E, new byte[] { 1, 0, 1, 1, 0, 0, 1 });
	private static final byte[] AUTH_INFO = tlv(0x2E0E, new byte[] { 1, 0, 1, 1, 0 });
	/**
	 * Differs from AUTH_INFO only in the third byte, 2 instead of 1; with it the decoder demands a
	 * 0x2E10 TLV, as the checks at 683 and 684 show.
	 */
	private static final byte[] AUTH_INFO_MODE2 = tlv(0x2E0E, new byte[] { 1, 0, 2, 1, 0 });
	private static final byte[] FINAL_CHALLENGE = tlv(0x2E0A, new byte[32]);
	private static final byte[] KEY_ID = tlv(0x2E09, new byte[32]);
	/**
	 * Registration uses an 8-byte value under 0x2E0D, authentication a 4-byte one under the same
	 * tag.
	 */
	private static final byte[] REG_COUNTERS = tlv(0x2E0D, new byte[8]);
	private static final byte[] SIGN_COUNTER = tlv(0x2E0D, new byte[4]);
	private static final byte[] PUBLIC_KEY = tlv(0x2E0C, new byte[65]);
	private static final byte[] NONCE = tlv(0x2E0F, new byte[8]);
	private static final byte[] SIGNATURE = tlv(0x2E06, new byte[64]);
	/**
	 * 0x2E55 has the 0x2000 critical bit set, so a decoder that does not know it must reject the
	 * message; 0x0E55 at 676 lacks that bit and is skipped.
	 */
	private static final byte[] UNKNOWN_CRITICAL = tlv(0x2E55, new byte[2]);

	/**
	 * Concatenates all values into one value, so a composite TLV is built by passing its child
	 * TLVs; the tag goes at offset 0, the length (cast to short) at 2 and the value at 4.
	 */
	static byte[] tlv(int tag, byte[]... values) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] value : values) {
			out.write(value, 0, value.length);
		}
		byte[] value = out.toByteArray();
		byte[] buffer = new byte[4 + value.length];
		try {
			TLVHelper.setTag((short) tag, buffer, 0);
			TLVHelper.setLength((short) value.length, buffer, 2);
			TLVHelper.setValue(value, buffer, 4);
		} catch (AuthException e) {
			// Turns the checked AuthException into an unchecked one so the helper can initialise
			// static fields.
			throw new IllegalStateException(e);
		}
		return buffer;
	}

	private static byte[] reg(byte[]... krd) {
		// 0x3E01 has both the 0x2000 critical and 0x1000 composite bits; it holds the KRD pieces
		// under 0x3E03 and, under 0x3E08, the signature TLV.
		return tlv(0x3E01, tlv(0x3E03, krd), tlv(0x3E08, SIGNATURE));
	}

	/**
	 * Here the signature TLV sits directly inside 0x3E02, next to the signed data under 0x3E04.
	 */
	private static byte[] auth(byte[]... signedData) {
		return tlv(0x3E02, tlv(0x3E04, signedData), SIGNATURE);
	}

	@Test
	public void encodeDecodeRoundTrip() throws Exception {
		RegAssertion reg = new RegAssertion();
		reg.setAAID("0013#0002".getBytes());
		reg.setAuthenticatorVersion((short) 3);
		reg.setAuthenticationMode((byte) 1);
		reg.setSignatureAlgAndEncoding((short) 2);
		reg.setPublicKeyAlgAndEncoding((short) 0x101);
		reg.setFinalChallenge(new byte[] { 1, 2, 3 });
		reg.setKeyId(new byte[] { 4, 5, 6, 7 });
		reg.setSignCounter(8);
		reg.setRegCounter(9);
		reg.setPublicKey(new byte[] { 10, 11 });
		reg.setAttestationBasicFull(true);
		reg.setSignature(new byte[] { 12, 13, 14 });
		reg.setCertificates(new byte[][] { { 15, 16 }, { 17 } });
		RegAssertion regDecoded = new RegAssertionDecoder().decode(reg.encode());
		// Besides field equality, getKRD() must give back exactly the bytes encode_KRD() produced,
		// since those are the bytes the signature covers.
		assertTrue(reg.equal(regDecoded));
		assertArrayEquals(reg.encode_KRD(), regDecoded.getKRD());

		AuthAssertion auth = new AuthAssertion();
		auth.setAAID("0013#0002".getBytes());
		auth.setAuthenticatorVersion((short) 3);
		auth.setAuthenticationMode((byte) 2);
		auth.setSignatureAlgAndEncoding((short) 2);
		auth.setAuthnrNonce(new byte[] { 1, 2 });
		auth.setFinalChallenge(new byte[] { 3, 4, 5 });
		auth.setTrContentHash(new byte[] { 6, 7 });
		auth.setKeyId(new byte[] { 8, 9 });
		auth.setSignCounter(10);
		auth.setSignature(new byte[] { 11, 12 });
		AuthAssertion authDecoded = new AuthAssertionDecoder().decode(auth.encode());
		assertTrue(auth.equal(authDecoded));
		// The same holds for the authentication signed data.
		assertArrayEquals(auth.encode_SignedData(), authDecoded.getSignedData());
	}

	@Test
	public void registrationDecoderRefusals() throws Exception {
		RegAssertionDecoder decoder = new RegAssertionDecoder();
		byte[] valid = reg(AAID, REG_INFO, FINAL_CHALLENGE, KEY_ID, REG_COUNTERS, PUBLIC_KEY);
		decoder.decode(valid);

		// An authentication assertion handed to the registration decoder.
		assertThrows(AuthException.class, () -> decoder.decode(auth(AAID, AUTH_INFO, NONCE, FINAL_CHALLENGE, KEY_ID, SIGN_COUNTER)));
		// AAID appears twice.
		assertThrows(AuthException.class, () -> decoder.decode(reg(AAID, AAID, REG_INFO, FINAL_CHALLENGE, KEY_ID, REG_COUNTERS, PUBLIC_KEY)));
		// Dropping the last byte leaves the outer length claiming one byte more than remains.
		assertThrows(AuthException.class, () -> decoder.decode(Arrays.copyOf(valid, valid.length - 1)));
		assertThrows(AuthException.class, () -> decoder.decode(reg(AAID, REG_INFO, FINAL_CHALLENGE, KEY_ID, REG_COUNTERS, PUBLIC_KEY, UNKNOWN_CRITICAL)));
		// Key ID is missing.
		assertThrows(AuthException.class, () -> decoder.decode(reg(AAID, REG_INFO, FINAL_CHALLENGE, REG_COUNTERS, PUBLIC_KEY)));
	}

	@Test
	public void authenticationDecoderRefusals() throws Exception {
		AuthAssertionDecoder decoder = new AuthAssertionDecoder();
		byte[] valid = auth(AAID, AUTH_INFO, NONCE, FINAL_CHALLENGE, KEY_ID, SIGN_COUNTER);
		decoder.decode(valid);
		// The unknown tag here has no critical bit, so the assertion still decodes.
		decoder.decode(auth(AAID, AUTH_INFO, NONCE, FINAL_CHALLENGE, KEY_ID, SIGN_COUNTER, tlv(0x0E55, new byte[2])));	// unknown, not critical

		assertThrows(AuthException.class, () -> decoder.decode(reg(AAID, REG_INFO, FINAL_CHALLENGE, KEY_ID, REG_COUNTERS, PUBLIC_KEY)));
		// Nonce appears twice.
		assertThrows(AuthException.class, () -> decoder.decode(auth(AAID, AUTH_INFO, NONCE, NONCE, FINAL_CHALLENGE, KEY_ID, SIGN_COUNTER)));
		assertThrows(AuthException.class, () -> decoder.decode(Arrays.copyOf(valid, valid.length - 1)));
		assertThrows(AuthException.class, () -> decoder.decode(auth(AAID, AUTH_INFO, NONCE, FINAL_CHALLENGE, KEY_ID, SIGN_COUNTER, UNKNOWN_CRITICAL)));
		assertThrows(AuthException.class, () -> decoder.decode(auth(AAID, AUTH_INFO, NONCE, FINAL_CHALLENGE, SIGN_COUNTER)));
		assertThrows(AuthException.class, () -> decoder.decode(auth(AAID, AUTH_INFO_MODE2, NONCE, FINAL_CHALLENGE, KEY_ID, SIGN_COUNTER)));
		// Adding the 32-byte 0x2E10 TLV makes the same mode-2 assertion acceptable.
		decoder.decode(auth(AAID, AUTH_INFO_MODE2, NONCE, FINAL_CHALLENGE, tlv(0x2E10, new byte[32]), KEY_ID, SIGN_COUNTER));
	}
}
