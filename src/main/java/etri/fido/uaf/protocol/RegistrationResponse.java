/*
 * Holds a registration response message: a header tagged as a registration operation, the final
 * challenge parameters string and a list of authenticator registration assertions. Like the
 * request, it round-trips through JSON as a one-element array. validate checks the header,
 * requires a non-empty fcParams and at least one assertion, then validates each assertion in
 * order.
 */
package etri.fido.uaf.protocol;

import etri.fido.uaf.auth.common.AuthException;
import etri.fido.uaf.auth.crypto.CryptoHelper;
import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.util.ObjectCheck;
import etri.fido.uaf.util.Util;

import java.util.ArrayList;

/**
 * Registration response of the FIDO UAF protocol.
 */

public class RegistrationResponse implements UAFObject {
	private OperationHeader header;
	private String fcParams;
	private ArrayList<AuthenticatorRegistrationAssertion> assertions;

	public RegistrationResponse() {
		this.header = new OperationHeader();
		this.header.setOp("Reg");
		// The list starts empty, so addAssertion and setAssertion can append without a null check.
		this.assertions = new ArrayList<AuthenticatorRegistrationAssertion>();
	}

	@Override
	public String toJSON() {
		RegistrationResponse[] respArray = new RegistrationResponse[1];
		respArray[0] = this;
		return Util.gson.toJson(respArray);
	}

	@Override
	public void fromJSON(String val) throws InvalidException {
		RegistrationResponse[] regResps = Util.gson.fromJson(val,
				RegistrationResponse[].class);
		RegistrationResponse regResp = regResps[0];

		this.header = regResp.getHeader();
		this.fcParams = regResp.getFCParams();
		this.assertions = regResp.getAssertionList();
	}

	/**
	 * Returns a new array holding the list's elements; getAssertionList instead exposes the live
	 * list.
	 */
	public AuthenticatorRegistrationAssertion[] getAssertions() {
		return assertions.toArray(new AuthenticatorRegistrationAssertion[assertions
				.size()]);
	}

	public ArrayList<AuthenticatorRegistrationAssertion> getAssertionList() {
		return assertions;
	}

	public void setAssertion(AuthenticatorRegistrationAssertion[] assertions) {
		// Appends to any assertions already held rather than replacing them.
		for (int i = 0; i < assertions.length; i++) {
			this.assertions.add(assertions[i]);
		}
	}

	public void addAssertion(AuthenticatorRegistrationAssertion assertion) {
		this.assertions.add(assertion);
	}

	public OperationHeader getHeader() {
		return header;
	}

	public void setHeader(OperationHeader header) {
		this.header = header;
	}

	public String getFCParams() {
		return fcParams;
	}

	public byte[] getFCPHash() {
		byte h[] = null;
		try {
			// Takes SHA-256 over the fcParams text encoded with the platform default charset;
			// fcParams must be set first, and a hashing failure becomes an IllegalStateException.
			h = CryptoHelper.hashWithSHA256(this.fcParams.getBytes());
		} catch (AuthException e) {
			throw new IllegalStateException(e);
		}

		return h;
	}

	public void setFCParams(String fcParams) {
		this.fcParams = fcParams;
	}

	@Override
	public void validate() throws InvalidException {
		ObjectCheck oc = new ObjectCheck(getClass().getName());

		oc.setObject(this.header);
		oc.nullCheck();
		this.header.validate();

		oc.setObject(fcParams);
		oc.nullCheck();
		oc.emptyCheck();

		// An empty assertion list is rejected before the per-assertion checks run.
		if (this.assertions.size() == 0) {
			throw new InvalidException(-10,
					getClass().getName());
		}

		for (int i = 0; i < this.assertions.size(); i++) {
			this.assertions.get(i).validate();
		}
	}

	public void setAppID(String appID) {
		this.header.setAppID(appID);
	}
}
