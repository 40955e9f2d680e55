/*
 * Computes and checks an HMAC-SHA256 over the username followed by the challenge, keyed by a key
 * the caller gives. A value from generateHMAC can later be matched by verifyHMAC when the fields
 * and key are the same.
 */
package etri.fido.uaf.protocol;

import etri.fido.uaf.auth.common.AuthException;
import etri.fido.uaf.auth.crypto.CryptoHelper;

/**
 * Server Data.
 * serverData = HMAC-SHA256(key, username + challenge)
 */

public class ServerData {
	String userName;
	String challenge;

	public ServerData(String userName, String challenge) {
		this.userName = userName;
		this.challenge = challenge;
	}

	/**
	 * generate key hash
	 * 
	 * @param key is the HMAC key.
	 * @return Hmac value
	 */
	public String generateHMAC(String key) {
		String data = this.userName + this.challenge;
		String v = null;

		try {
			v = CryptoHelper.hmacWithSHA256(data, key);
		} catch (AuthException e) {
			// A hashing failure is only printed, so the method then returns null.
			e.printStackTrace();
		}

		return v;
	}

	public boolean verifyHMAC(String hmac, String key) {
		String data = this.userName + this.challenge;
		String v = null;

		try {
			v = CryptoHelper.hmacWithSHA256(data, key);
		} catch (AuthException e) {
			e.printStackTrace();
		}

		// Plain string equality between the recomputed value and the given value.
		if (v.equals(hmac)) {
			return true;
		}
		return false;
	}

	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
