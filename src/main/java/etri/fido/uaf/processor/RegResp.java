/*
 * Parses a UAF registration response, checks its structure, and verifies each authenticator
 * registration assertion against caller-supplied metadata statements and server policy. Call
 * parseMessage first, since it sets the parsed message and final challenge parameters that every
 * other method reads. Then supply the server's challenge parameters, policy and metadata through
 * the setters before calling verify. Parse and validation failures raise code 1400, a missing
 * metadata statement or policy entry 1480, a bad server-data HMAC 1491, and an unsupported
 * attestation type 1492.
 */
package etri.fido.uaf.processor;

import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.metadata.MetadataStatement;
import etri.fido.uaf.metadata.Registry;
import etri.fido.uaf.protocol.AAIDList;
import etri.fido.uaf.protocol.AuthenticatorRegistrationAssertion;
import etri.fido.uaf.protocol.FinalChallengeParams;
import etri.fido.uaf.protocol.MatchCriteria;
import etri.fido.uaf.protocol.Policy;
import etri.fido.uaf.protocol.RegistrationResponse;
import etri.fido.uaf.protocol.ServerData;
import etri.fido.uaf.util.Util;

import java.util.ArrayList;
import java.util.Map;

public class RegResp {
	
	private RegistrationResponse regResp = null;
	private FinalChallengeParams fcp;
	private ArrayList<AuthenticatorRegistrationAssertion> assertions;
	
	/**
	 * Set by the caller through setters and read only by verify and verifyAssertion; if one is
	 * missing when verify runs, it throws NullPointerException.
	 */
	private FinalChallengeParams fcpFromServer;
	private Policy serverPolicy;
	private Map<String, MetadataStatement> mStatements;
	
	/**
	 * Both checks default to on, and the turn...Off methods switch them off for the rest of this
	 * instance's life.
	 */
	private boolean pathValidationOn = true;
	private boolean channelBindingOn = true;
	
	public RegResp() {
		assertions = new ArrayList<AuthenticatorRegistrationAssertion>();
	}

	/**
	 * Runs JSON parsing, then validation, then the "Reg" op check, then the same
	 * parse-and-validate pair on the embedded final challenge parameters, and wraps every failure
	 * as code 1400.
	 */
	public void parseMessage(String val) throws UAFException {
		regResp = new RegistrationResponse();
		try {
			regResp.fromJSON(val);
		} catch (Exception e) {
			throw new UAFException(1400, e.getMessage());
		}
		
		try {
			regResp.validate();
		} catch (InvalidException e2) {
			throw new UAFException(1400, e2.getMessage());
		}
		
		if (!regResp.getHeader().getOp().equals("Reg"))
			throw new UAFException(1400, "Not a registration message");
		
		String fcpValue = regResp.getFCParams();
		
		fcp = new FinalChallengeParams();
		try {
			fcp.fromJSON(fcpValue);
		} catch (Exception e) {
			throw new UAFException(1400, e.getMessage());
		}
		try {
			fcp.validate();
		} catch (InvalidException e) {
			throw new UAFException(1400, e.getMessage());
		}
		
		// size() reads the count from the parsed message, so this runs before anything is copied
		// into the assertions list. That list is never cleared, so a second call appends to the
		// first message's assertions.
		if (size() == 0) throw new UAFException(1400, "Empty assertion");
		setAssertions(regResp.getAssertions());
		
		parseAssertions();
	}
	
	int parseAssertions() throws UAFException {
		for (int i=0; i<assertions.size(); i++) {
			boolean ok = assertions.get(i).parseTLV();
			// The first assertion whose TLV content fails to parse stops the loop.
			if (!ok) throw new UAFException(1400, "Assertion parsing error");
		}
		return 0;
	}
	
	/**
	 * Rebuilds the server data from the session id and the challenge in the client's final
	 * challenge parameters, then checks the header's server data against it as an HMAC under key.
	 * Returns 0 on a match and 1491 otherwise, rather than throwing.
	 */
	public int verifyServerData(String sessionid, String key) {
		ServerData sData = new ServerData(sessionid, getChallenge());
		boolean verified = sData.verifyHMAC(regResp.getHeader().getServerData(), key);
		if (!verified)
			return 1491;
		return 0;
	}
	
	public void setFCParams(FinalChallengeParams fcp) {
		fcpFromServer = fcp;
	}

	public FinalChallengeParams getFCParams() {
		return fcp;
	}

	public void setServerPolicy(Policy serverPolicy) {
		this.serverPolicy = serverPolicy;
	}

	private void setAssertions(AuthenticatorRegistrationAssertion[] assertions) {
		for (int i=0; i<assertions.length; i++)
			this.assertions.add(assertions[i]);
	}

	public void setMetadataStatements(Map<String, MetadataStatement> mStatements) {
		this.mStatements = mStatements;
	}

	public int size() {
		return regResp.getAssertions().length;
	}

	public AAIDList getAAIDs() {
		AAIDList aaids = new AAIDList();
	
		for (int i=0; i<assertions.size(); i++)
			aaids.addAAID(assertions.get(i).getAAID());

		return aaids;
	}
	
	public String getAppID() {
		return regResp.getHeader().getAppID();
	}
	
	public String getChallenge() {
		return fcp.getChallenge();
	}
	
	public String getServerData() {
		return regResp.getHeader().getServerData();
	}
	
	/**
	 * Checks run in order: a metadata statement for the AAID, a policy match for it, then an
	 * accepted attestation type. Only then is the final-challenge hash attached and the
	 * assertion's own verify called.
	 */
	public boolean verifyAssertion(AuthenticatorRegistrationAssertion ara) throws UAFException {
		
		String aaid = ara.getAAID();
		MetadataStatement ms = mStatements.get(aaid);
		if (ms == null) {
			throw new UAFException(1480, "No MetadataStatement for AAID: "+aaid);
		}
		
		MatchCriteria mc = serverPolicy.findAAID(aaid);
		if (mc != null) { 
			short attType = ara.getAttestationType();
			short[] attTypes = ms.getAttestationTypes();
			boolean ok = checkAttestationType(attTypes, attType);
			if (ok) {
				ara.setFCHHash(regResp.getFCPHash());
				return ara.verify(ms, pathValidationOn);
			} else
				throw new UAFException(1492, "Unsupported AttestationType");
		} else
			throw new UAFException(1480, "AAID not in the server policy");
	}
	
	/**
	 * The challenge parameters are compared with the server's first; any exception there aborts
	 * the whole call. After that, a failing assertion is only logged and skipped. The call returns
	 * null, not an empty array, when none pass.
	 */
	public AuthenticatorRegistrationAssertion[] verify() throws UAFException {
		fcp.verify(fcpFromServer, channelBindingOn);
		int n = assertions.size();
		ArrayList<AuthenticatorRegistrationAssertion>  verifiedAssertions = new ArrayList<AuthenticatorRegistrationAssertion>();
		for (int i=0; i<n; i++) {
			AuthenticatorRegistrationAssertion ara = assertions.get(i);
			try {
				if (verifyAssertion(ara))
					verifiedAssertions.add(ara);
			} catch (UAFException e) {
				String error = "RegistrationAssertion ("+ara.getAAID()+"): ";
				Util.LOGGER.error(error+e.getMessage());
			}
		}
		
		if (verifiedAssertions.size() == 0) return null;

		return verifiedAssertions.toArray(new AuthenticatorRegistrationAssertion[verifiedAssertions.size()]);
	}
	
	/**
	 * ANDs each metadata type with the assertion's type and accepts on the first result equal to a
	 * basic-full or basic-surrogate tag. For example, if both values are the basic-full tag, the
	 * AND leaves it unchanged and true is returned. An empty array returns false.
	 */
	public boolean checkAttestationType(short[] attTypes, short attType) {

		for (int i = 0; i < attTypes.length; i++) {
			long n = attTypes[i] & attType;
			
			// accepted attestation type tags
			switch ((int)n) {
			case Registry.Tag_Attestation_Basic_Full :
				return true;
			case Registry.Tag_Attestation_Basic_Surrogate : 
				return true;
			}
		}

		return false;
	}
	
	public boolean hasServerData() {
		String sData = regResp.getHeader().getServerData();
		if (sData == null) return false;
		return true;
	}

	public AuthenticatorRegistrationAssertion[] getAssertions() {
		return assertions.toArray(new AuthenticatorRegistrationAssertion[assertions.size()]);
	}

	public void turnPathValidationOff() {
		pathValidationOn = false;
	}
	
	public void turnChannelBindingOff() {
		channelBindingOn = false;
	}
	
}
