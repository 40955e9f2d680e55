/*
 * Holds a registration request message: a header tagged as a registration operation, a base64url
 * challenge, a username and an authenticator policy. Callers fill it through the setters, call
 * validate to check required fields and sizes, then call toJSON to send it. The receiving side
 * calls fromJSON and then validate. The JSON form is a one-element array, and fromJSON keeps only
 * its first element.
 */
package etri.fido.uaf.protocol;

import etri.fido.uaf.auth.common.AuthException;
import etri.fido.uaf.auth.crypto.CryptoHelper;
import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.util.Base64URLHelper;
import etri.fido.uaf.util.ObjectCheck;
import etri.fido.uaf.util.Util;

import java.io.Serializable;

/**
 * Registration request of the FIDO UAF protocol.
 */

public class RegistrationRequest implements UAFObject, Serializable {
	private static final long serialVersionUID = -2872402186408671012L;
	/**
	 * Size limits passed to ObjectCheck in validate: the username may be at most 128, and the
	 * challenge must be between 8 and 64.
	 */
	private final int userNameSize = 128;
	private final int challengeMaxSize = 64;
	private final int challengeMinSize = 8;
	private OperationHeader header;
	private String challenge; 
	private String username;
	private Policy policy;

	/**
	 * A new request already has a header with op Reg, so setAppID can be called at once.
	 */
	public RegistrationRequest() {
		this.header = new OperationHeader();
		this.header.setOp("Reg");
	}

	@Override
	public String toJSON() {
		// Wraps this request in a one-element array, so the JSON is an array of requests.
		RegistrationRequest[] regArray = new RegistrationRequest[1];
		regArray[0] = this;
		return Util.gson.toJson(regArray);
	}

	@Override
	public void fromJSON(String val) throws InvalidException {
		RegistrationRequest[] regReqs = Util.gson.fromJson(val,
				RegistrationRequest[].class);
		// Only the first entry is read; any further requests in the array are dropped.
		RegistrationRequest regReq = regReqs[0];

		this.header = regReq.getHeader();
		this.username = regReq.getUsername();
		this.challenge = regReq.getChallenge();
		this.policy = regReq.getPolicy();
	}

	@Override
	public void validate() throws InvalidException {
		ObjectCheck oc = new ObjectCheck(getClass().getName());
		oc.setObject(this.header);
		oc.nullCheck();
		// The header is null-checked first, so its own validate is never reached on null.
		this.header.validate();

		oc.setObject(this.challenge);
		oc.nullCheck();
		oc.emptyCheck();
		oc.bufferMaxCheck(challengeMaxSize);
		oc.bufferMinCheck(challengeMinSize);

		// username checks
		oc.setObject(this.username);
		oc.nullCheck();
		oc.emptyCheck();
		oc.bufferMaxCheck(userNameSize);

		// The policy is only null-checked here; its content is not validated.
		oc.setObject(this.policy);
		oc.nullCheck();
	}

	public OperationHeader getHeader() {
		return header;
	}

	public void setHeader(OperationHeader header) {
		this.header = header;
	}

	public String getChallenge() {
		return challenge;
	}

	/**
	 * Set the challenge, base64url-encoded.
	 *
	 * @param challenge
	 *            bytes. if it is null, make a random 32-byte challenge.
	 */
	public void setChallenge(byte[] challenge) {
		String challenge_;
		// With no bytes given, a random challenge of Operation.ChallengeSize bytes is drawn, and a
		// random-generation failure becomes an unchecked IllegalStateException.
		if (challenge == null) {
			byte[] tempChallenge = new byte[Operation.ChallengeSize];
			try {
				CryptoHelper.generateRandom(tempChallenge);
			} catch (AuthException e) {
				throw new IllegalStateException(e);
			}
			challenge_ = Base64URLHelper.encodeToString(tempChallenge);
		} else {
			challenge_ = Base64URLHelper.encodeToString(challenge);
		}

		this.challenge = challenge_;
	}

	public Policy getPolicy() {
		return policy;
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}

	public String getUsername() {
		return this.username;
	}

	public void setUserName(String userName) {
		this.username = userName;
	}

	public void setAppID(String appID) {
		this.header.setAppID(appID);
	}
}
