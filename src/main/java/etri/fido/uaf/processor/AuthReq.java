package etri.fido.uaf.processor;

import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.protocol.AuthenticationRequest;
import etri.fido.uaf.protocol.AuthenticatorInfo;
import etri.fido.uaf.protocol.ChannelBinding;
import etri.fido.uaf.protocol.FinalChallengeParams;
import etri.fido.uaf.protocol.Policy;
import etri.fido.uaf.protocol.TrustedFacets;

/**
 * This class lets relying parties verify AuthenticationRequest object and respond message accordingly
 * 
 * 
 */

public class AuthReq {
	private AuthenticationRequest authReq = new AuthenticationRequest();
	private AuthenticatorInfo[] authInfos = null;
	private String fcp; //FinalChallengeParam
	private TrustedFacets trustedFacets;
	/**
	 * This is true only when a non-null trusted facets JSON failed to parse. In that case
	 * process() rejects every facet ID instead of acting as if no facets were set.
	 */
	private boolean facetsParseFailed = false;
	
	/**
	 * 
	 * @return AuthenticationRequest object
	 */
	public AuthenticationRequest getAuthReq() {
		return authReq;
	}

	/**
	 * Sets Authenticator information
	 * @param authInfos
	 */
	public void setAuthenticatorInfos(AuthenticatorInfo[] authInfos) {
		this.authInfos = authInfos;
	}

	/**
	 * Sets trusted facets in json format 
	 * @param jsonTrustedFacets
	 */
	public void setTrustedFacets(String jsonTrustedFacets) {
		try {
			trustedFacets = TrustedFacets.fromJSON(jsonTrustedFacets);
			facetsParseFailed = false;
		} catch (UAFException e) {
			e.printStackTrace();
			// A null input is not flagged as a failure, so the facet check in process() depends
			// only on trustedFacets.
			facetsParseFailed = (jsonTrustedFacets != null);
		}
	}
	
	/**
	 * 
	 * @return AppID string
	 */
	public String getAppID() {
		return authReq.getHeader().getAppID();
	}
	/**
	 * 
	 * @return challenge
	 */
	public String getChallenge() {
		return authReq.getChallenge();
	}
	
	/**
	 * 
	 * @return FinalChallengeParams string
	 */
	public String getFinalChallengeParams() {
		return fcp;
	}
	/**
	 * 
	 * @return operation string
	 */
	public String getOperation() {
		return authReq.getHeader().getOp();
	}
	/**
	 * 
	 * @return Policy object
	 */
	public Policy getPolicy() {
		return authReq.getPolicy();
	}
	/**
	 * 
	 * @return true if Policy is empty, otherwise false
	 */
	public boolean isPolicyEmpty() {
		Policy policy = authReq.getPolicy(); 
		return policy.isEmpty();
	}
	/**
	 * Parses AuthenticationRequest
	 * @param val In json format
	 * @throws UAFException
	 */
	public void parseMessage(String val) throws UAFException {
		try {
			authReq.fromJSON(val);			
		}catch(Exception e) {
			throw new UAFException(1400, e.getMessage());
		}
	}
	/**
	 * This method verifies AuthenticationRequest if it follows FIDO specification, trusted facets and policy
	 * @param facetid
	 * @param channelBinding
	 * @return two dimensional array of AuthenticatorInfo
	 * @throws UAFException
	 * @throws InvalidException
	 */
	public AuthenticatorInfo[][] process(String facetid, String channelBinding) throws UAFException, InvalidException{
		// Validation runs first, so the header, challenge and policy read below have already been
		// checked.
		authReq.validate();
		
		// the facet ID must be one of the trusted facets, if any are set
		if(facetsParseFailed) {
			throw new UAFException(UAFException.FACETID_NOT_TRUSTED);
		}
		if(trustedFacets != null ) {
			if( !trustedFacets.verifyFacetID(facetid) ) {
				throw new UAFException(UAFException.FACETID_NOT_TRUSTED);
			}
		}
		ChannelBinding cb = new ChannelBinding();
		if(channelBinding != null) {
			cb.fromJSON(channelBinding); 
		}
		FinalChallengeParams fcp = new FinalChallengeParams();
		String appid = authReq.getHeader().getAppID();
		// A null or empty AppID falls back to the facet ID, so the final challenge parameters
		// always carry an AppID.
		if(appid !=null && !appid.isEmpty()) {
			fcp.setAppID(appid);
		}else {
			fcp.setAppID(facetid);		
		}
		fcp.setChallenge(authReq.getChallenge()); //c
		fcp.setFacetID(facetid); //f
		fcp.setChannelBinding(cb);	//cb	
		// This value is null until process() gets past the facet checks. It is then the string
		// returned by getFinalChallengeParams().
		this.fcp = fcp.toJSON();
		
		AuthenticatorInfo[][] selected = null;		
		Policy serverPolicy = authReq.getPolicy();
		// With no accepted list, the method returns null rather than an empty array, even though
		// fcp has already been set above.
		if(serverPolicy.getAccepted() == null) {
			return null;
		}
		selected = serverPolicy.findMatches(authInfos);
		return selected;
	}

}
