/*
 * Builds and reads an authentication request whose JSON form is a one-element array. The
 * constructor presets the header's op to "Auth". fromJSON copies the first array element's fields
 * into this instance. validate checks the fields the request needs before it is sent or used.
 */
package etri.fido.uaf.protocol;

import etri.fido.uaf.auth.common.AuthException;
import etri.fido.uaf.auth.crypto.CryptoHelper;
import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.util.Base64URLHelper;
import etri.fido.uaf.util.ObjectCheck;
import etri.fido.uaf.util.Util;

import java.io.Serializable;

public class AuthenticationRequest implements UAFObject, Serializable {
	/**
	 * Fixed so serialized instances stay readable after the class changes.
	 */
	private static final long serialVersionUID = -3075691958274960787L;
	
	private OperationHeader header;
	private String challenge;
	private Transaction[] transaction;
	private Policy policy;
	
	public AuthenticationRequest() {
		header = new OperationHeader();
		header.setOp("Auth");
	}
	
	@Override
	public String toJSON() {
		AuthenticationRequest[] authArray = new AuthenticationRequest[1];
		authArray[0] = this;
		
		return Util.gson.toJson(authArray);
	}

	@Override
	public void fromJSON(String val) throws InvalidException {
		AuthenticationRequest ar = null;
		
		AuthenticationRequest[] ra = Util.gson.fromJson( 
				val, AuthenticationRequest[].class);
		ar = ra[0];
		
		header = ar.getHeader();
		challenge = ar.getChallenge();
		transaction = ar.getTransaction();
		policy = ar.getPolicy();
	}

	@Override
	public void validate() throws InvalidException {
		ObjectCheck oc = new ObjectCheck(this.getClass().getName());
		oc.setObject(header);
		oc.nullCheck();
		// The header is null-checked before header.validate() is called on it. The challenge must
		// also pass the empty check, policy is only null-checked, and transaction is not checked.
		header.validate();
		
		oc.setObject(challenge);
		oc.nullCheck();
		oc.emptyCheck();
		
		oc.setObject(policy);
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
	 * A null argument makes a fresh random challenge of Operation.ChallengeSize bytes; either way
	 * the stored value is base64url text. A random-source failure is rethrown unchecked as
	 * IllegalStateException.
	 */
	public void setChallenge(byte[] challenge) {
		if(challenge == null) {
			byte[] tempChallenge = new byte[Operation.ChallengeSize];
			try {
				CryptoHelper.generateRandom(tempChallenge);
			} catch (AuthException e) {
				throw new IllegalStateException(e);
			}
			this.challenge = Base64URLHelper.encodeToString(tempChallenge);
		} else {
			this.challenge = Base64URLHelper.encodeToString(challenge);
		}
	}

	public Transaction[] getTransaction() {
		return transaction;
	}

	public void setTransaction(Transaction[] transaction) {
		this.transaction = transaction;
	}

	public Policy getPolicy() {
		return policy;
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}

	public void setAppID(String appID) {
		header.setAppID(appID);
	}
}
