/*
 * Holds an authentication response: header, final challenge parameters string and a list of sign
 * assertions, with JSON as a one-element array. fromJSON fills this instance from element 0. Call
 * validate before getFCPHash, since the hash needs fcParams to be set. validate requires at least
 * one assertion and validates each one.
 */
package etri.fido.uaf.protocol;

import etri.fido.uaf.auth.common.AuthException;
import etri.fido.uaf.auth.crypto.CryptoHelper;
import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.util.ObjectCheck;
import etri.fido.uaf.util.Util;

import java.util.ArrayList;

public class AuthenticationResponse implements UAFObject {
	private OperationHeader header;
	private String fcParams;
	private ArrayList<AuthenticatorSignAssertion> assertions;
	
	public AuthenticationResponse() {
		header = new OperationHeader();
		header.setOp("Auth");
		assertions = new ArrayList<AuthenticatorSignAssertion>();
	}
	
	public AuthenticatorSignAssertion[] getAssertions() {
		return assertions.toArray(new AuthenticatorSignAssertion[assertions.size()]);
	}
	
	public ArrayList<AuthenticatorSignAssertion> getAssertionList() {
		return assertions;
	}

	/**
	 * Appends to any assertions already held rather than replacing them.
	 */
	public void setAssertion(AuthenticatorSignAssertion[] assertions) {
		for (int i=0; i<assertions.length; i++)
			this.assertions.add(assertions[i]);
	}
	
	public void addAssertion(AuthenticatorSignAssertion assertion) {
		assertions.add(assertion);
	}

	public String getFCParams() {
		return fcParams;
	}

	@Override
	public void validate() throws InvalidException {
		ObjectCheck oc = new ObjectCheck(this.getClass().getName());
		oc.setObject(header);
		oc.nullCheck();
		header.validate();
		
		oc.setObject(fcParams);
		oc.nullCheck();
		oc.emptyCheck();
		
		// An empty assertion list fails here with code -10 before any assertion is checked.
		if (assertions.size() == 0)
			throw new InvalidException(-10, this.getClass().getName());
		for ( int i=0; i<assertions.size(); i++) {
			assertions.get(i).validate();
		}
	}

	public OperationHeader getHeader() {
		return header;
	}

	public void setHeader(OperationHeader header) {
		this.header = header;
	}

	/**
	 * Returns the same field as getFCParams.
	 */
	public String getFcParams() {
		return fcParams;
	}

	public void setFcParams(String fcParams) {
		this.fcParams = fcParams;
	}

	public void setAppID(String appID) {
		header.setAppID(appID);
	}

	/**
	 * SHA-256 over the fcParams string's bytes; a null fcParams throws NullPointerException, and a
	 * hashing failure is rethrown as IllegalStateException.
	 */
	public byte[] getFCPHash() {
		byte[] h = null;
		try {
			h = CryptoHelper.hashWithSHA256(fcParams.getBytes());
		} catch (AuthException e) {
			throw new IllegalStateException(e);
		}
		return h;
	}

	@Override
	public String toJSON() {
		AuthenticationResponse[] authArray = new AuthenticationResponse[1];
		authArray[0] = this;
		
		return Util.gson.toJson(authArray);
	}

	@Override
	public void fromJSON(String val) throws InvalidException {
		AuthenticationResponse ar = null;
		
		AuthenticationResponse[] ra = Util.gson.fromJson( 
				val, AuthenticationResponse[].class);
		ar = ra[0];
		
		header = ar.getHeader();
		fcParams = ar.getFcParams();
		// Replaces the list built by the constructor with the one parsed from JSON.
		assertions = ar.getAssertionList();
	}
}
