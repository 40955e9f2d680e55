package etri.fido.uaf.processor;

import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.metadata.MetadataStatement;
import etri.fido.uaf.protocol.AAIDList;
import etri.fido.uaf.protocol.AuthenticationResponse;
import etri.fido.uaf.protocol.AuthenticatorSignAssertion;
import etri.fido.uaf.protocol.FinalChallengeParams;
import etri.fido.uaf.protocol.ServerData;
import etri.fido.uaf.protocol.Transaction;
import etri.fido.uaf.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class lets the relying party verify AuthenticationResponse object. 
 * 
 * 
 */
public class AuthResp {
	private AuthenticationResponse authResp = null;
	private FinalChallengeParams fcp;
	private ArrayList<AuthenticatorSignAssertion> assertions = new ArrayList<>();
	private FinalChallengeParams fcpFromServer;
	private Map<String, MetadataStatement> mStatements ;
	private Map<String, AuthPubKey> pubkeyMap; // KeyID => pubkey 
	/**
	 * This flag is passed to fcp.verify(). It starts true and only turnChannelBindingOff() clears
	 * it.
	 */
	private boolean channelBindingOn = true;
	/**
	 * The cache holds two entries per transaction, the decoded hash at index 2i and the raw
	 * content hash at 2i+1.
	 */
	private byte[][] cachedTRHashList;
	
	/**
	 * Parses the authentication message and converts to AuthenticationResponse object
	 * @param val the message in json format
	 * @throws UAFException
	 */
	public void parseMessage(String val) throws UAFException {
		authResp = new AuthenticationResponse();
		try {
			authResp.fromJSON(val);			
		}catch(Exception e) {
			throw new UAFException(1400, e.getMessage());
		}
		try {
			authResp.validate();
		} catch (InvalidException e) {
			throw new UAFException(1400, e.getMessage());
		}
		// Any operation other than "Auth" is rejected with 1400.
		if( authResp.getHeader().getOp().equals("Auth") == false ) {
			throw new UAFException(1400, "Not a registration message");
		}
		
		// The final challenge parameters are parsed and validated before any assertion, so a bad
		// final challenge rejects the message before TLV parsing starts.
		String fcpValue = authResp.getFCParams();
		fcp = new FinalChallengeParams(); 
	
		try {
			fcp.fromJSON(fcpValue);
		}catch(Exception e) {
			throw new UAFException(1400, e.getMessage());
		}
		try {
			fcp.validate();
		} catch (InvalidException e) {
			throw new UAFException(1400, e.getMessage());
		}
		
		// size() reads the parsed response directly; an empty assertion list is rejected.
		if( size() == 0) {
			throw new UAFException(1400, "Empty assertion");
		}
		
		// setAssertions appends to the existing list, so one instance should parse only one
		// message.
		setAssertions(authResp.getAssertions());
		parseAssertions();		
	}
	
	/**
	 * parses the TLV content of each assertion
	 * @throws UAFException
	 * @return 0 if the parsing proceeds without error
	 */
	int parseAssertions() throws UAFException{
		// The first assertion that fails TLV parsing rejects the whole message, not just that
		// assertion.
		for(int i=0; i<assertions.size();i++) {
			boolean ok = assertions.get(i).parseTLV();
			if(ok == false) throw new UAFException(1400, "Assertion parsing error" );
		}		
		return 0;
	}
	
	/**
	 * Assigns AuthPubKey mapped to the specified keyid 
	 * @param pubkeyMap
	 */
	public void setPublicKey(Map<String, AuthPubKey> pubkeyMap) {
		this.pubkeyMap = pubkeyMap;
	}	

	/**
	 * Assigns fcp from server
	 * @param fcp
	 */
	public void setFCParams(FinalChallengeParams fcp) {
		this.fcpFromServer = fcp;
	}
	
	/**
	 * Assigns MetadataStatement mapped to AAID
	 * @param mStatements
	 */
	public void setMetadataStatements(Map<String, MetadataStatement> mStatements) {
		this.mStatements = mStatements;
	}
	
	/**
	 * Assigns Transaction array and saves content hashes to cache
	 * @param transactions
	 */
	public void setTransactions(Transaction[] transactions) {
		if(transactions != null) {
			
			ArrayList<byte[]> hashList = new ArrayList<>();
			
			// For example, two transactions produce four cache entries.
			for(int i=0; i < transactions.length; i++) {
				hashList.add(transactions[i].getDecodedContentHash());
				hashList.add(transactions[i].getContentHash());
			}
			
			// A null argument leaves any earlier cache in place.
			cachedTRHashList = hashList.toArray(new byte[hashList.size()][]); 
		}
	}
	
	/**
	 * 
	 * @return array of AuthenticatorSignAssertion object
	 */
	public AuthenticatorSignAssertion[] getAssertions() {
		return assertions.toArray(new AuthenticatorSignAssertion[assertions.size()]);
	}
	
	/**
	 * 
	 * @return final_challenge
	 */
	public String getChallenge() {
		return fcp.getChallenge();
	}
	
	/**
	 * 
	 * @return appID
	 */
	public String getAppID() {
		return authResp.getHeader().getAppID();
	}
	
	/**
	 * 
	 * @return serverData
	 */
	public String getServerData() {
		return authResp.getHeader().getServerData();
	}
	
	/**
	 * 
	 * @return FinalChallengeParams object
	 */
	public FinalChallengeParams getFCParams() {
		return fcp;
	}
	
	/**
	 * 
	 * @return assertions size
	 */
	public int size() {
		return authResp.getAssertions().length;
	}
	
	
	/**
	 * 
	 * @return AAIDList object
	 */
	public AAIDList getAAIDs() {
		AAIDList aaids = new AAIDList();
		for(int i=0; i < assertions.size(); i++) {
			aaids.addAAID(assertions.get(i).getAAID());
		}
		return aaids;
	}
	/**
	 * 
	 * @return all keyIDs from assertions
	 */
	public String[] getKeyID() {
		// Returns null, not an empty array, when there are no assertions.
		if( assertions.size() < 1 ) return null;
		String[] keyid = new String[assertions.size()];
		for(int i=0; i < assertions.size(); i++) {
			keyid[i] = assertions.get(i).getKeyID();
		}
		return keyid;	
	}
	/**
	 * 
	 * @return AAID and KeyID key-value pairs
	 */
	public Map<String, String> getAAIDandKeyID(){
		// The map is keyed by AAID, so when two assertions share an AAID only the last KeyID is
		// kept.
		Map<String, String>  map = new HashMap<String, String> ();
		for(int i=0; i < assertions.size(); i++) {
			map.put(assertions.get(i).getAAID(), assertions.get(i).getKeyID());
		}
		return map;		
	}
	/**
	 * 
	 * @param sessionid
	 * @param key
	 * @return 0 if server data is verified
	 */
	public int verifyServerData(String sessionid, String key) {
		// ServerData is rebuilt from the session ID and the final challenge. It returns 1491 on an
		// HMAC mismatch and 0 on success.
		ServerData sData = new ServerData(sessionid, getChallenge()); 
		boolean verified = sData.verifyHMAC(authResp.getHeader().getServerData(), key);
		if(verified == false) {
			return 1491;
		}
		return 0;
	}
	
	/**
	 * 
	 * @return true if exists, otherwise false
	 */
	public boolean  hasServerData() {
		if(authResp.getHeader().getServerData()==null) return false;
		return true;
	}
	
	/**
	 * Adds array of AuthenticatorSignAssertion objects to ArrayList
	 * @param assertions
	 */
	public void setAssertions(AuthenticatorSignAssertion[] assertions) {		
		for(int i=0; i < assertions.length; i++) {
			this.assertions.add(assertions[i]);		
		}
	}
	
	/**
	 * Verifies Authenticator signed assertion
	 * @param asa object of AuthenticatorSignAssertion
	 * @return true if the assertion is verified with the registered public key, otherwise false
	 * @throws UAFException
	 */
	public boolean verifyAssertion(AuthenticatorSignAssertion asa) throws UAFException{
        // get AAID, KeyID		
		String aaid = asa.getAAID();
		String keyID = asa.getKeyID();
		
		// setMetadataStatements() and setPublicKey() must be called before this. An unknown AAID
		// yields null, which is passed to asa.verify() as is.
		MetadataStatement ms = mStatements.get(aaid);		
        // get Registered AuthKey                 
		if(pubkeyMap.isEmpty() == false && pubkeyMap.get(keyID) != null) {
        	asa.setPublicKey(pubkeyMap.get(keyID).getPublicKey());
        	asa.setPublicKeyFormat(pubkeyMap.get(keyID).getPublicKeyFormat());
        	asa.setSignAlgorithm(pubkeyMap.get(keyID).getSignAlgorithm());
        }else {
        	throw new UAFException(1492, "No authenticator registered");
        }
    	asa.setFCHHash(authResp.getFCPHash() );
    	// Transaction hashes are attached only if setTransactions() received a non-null array.
    	if( cachedTRHashList != null) {
    		asa.setTRHash(cachedTRHashList);
    	}
        return asa.verify(ms);
	}
	
    /**
     * Gets all valid assertions
     * @return AuthenticatorSignAssertion object
	 * @throws UAFException
     */
	public AuthenticatorSignAssertion[] verify() throws UAFException {
		// The final challenge check runs once, before any assertion. Its exception aborts the
		// whole call, while per-assertion UAFExceptions are only logged.
		fcp.verify(fcpFromServer, channelBindingOn);		
		int n = assertions.size();
		ArrayList<AuthenticatorSignAssertion> verifiedAssertions = new ArrayList<>();
		for(int i=0; i < n; i++) {
	        AuthenticatorSignAssertion asa = assertions.get(i); 
	        try {
		        if ( true == verifyAssertion(asa) ) {
		        	verifiedAssertions.add(asa);
		        }
	        }catch(UAFException e) {
	        	String error = "SignAssertion (" + asa.getAAID() + "): ";	        		
	        	Util.LOGGER.error(error + e.getMessage());
	        }
		}
		// Returns null, not an empty array, when no assertion verifies.
		if( verifiedAssertions.size() == 0) return null;
		return  verifiedAssertions.toArray(new AuthenticatorSignAssertion[verifiedAssertions.size()]);
	}
	
	/**
	 * sets channelBindingOn as false
	 */
	public void turnChannelBindingOff() {
		this.channelBindingOn = false;
	}
}
