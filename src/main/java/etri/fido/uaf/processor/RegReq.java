package etri.fido.uaf.processor;

import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.protocol.AuthenticatorInfo;
import etri.fido.uaf.protocol.ChannelBinding;
import etri.fido.uaf.protocol.FinalChallengeParams;
import etri.fido.uaf.protocol.Policy;
import etri.fido.uaf.protocol.RegistrationRequest;
import etri.fido.uaf.protocol.TrustedFacets;

/**
 *  This class lets relying parties verify RegistrationRequest object and respond message accordingly
 * 
 * 
 */

public class RegReq {
	private RegistrationRequest regReq = new RegistrationRequest();
	private AuthenticatorInfo[] authInfos;
	private String fcp; //FinalChallengeParam
	private TrustedFacets trustedFacets;
	private boolean facetsParseFailed = false;
	
	/**
	 * Parses RegistrationRequest
	 * @param val In json format
	 * @throws UAFException
	 */
	public void parseMessage(String val) throws UAFException {
		try {
			regReq.fromJSON(val);			
		}catch(Exception e) {
			throw new UAFException(1400, e.getMessage());
		}
	}
	/**
	 * Sets Authenticator information 
	 * @param authInfos
	 */
	public void setAuthenticatorInfos(AuthenticatorInfo[] authInfos) {
		// The caller's array is kept by reference, and a null argument fails at .length.
		this.authInfos = new AuthenticatorInfo[authInfos.length];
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
			facetsParseFailed = (jsonTrustedFacets != null);
		}
	}
	
	/**
	 * 
	 * @return AppID string
	 */
	public String getAppID() {
		return regReq.getHeader().getAppID();
	}
	/**
	 * 
	 * @return operation string
	 */
	public String getOperation() {
		return regReq.getHeader().getOp();
	}
	/**
	 * 
	 * @return challenge string
	 */
	public String getChallenge() {
		return regReq.getChallenge();
	}
	/**
	 * 
	 * @return Policy object
	 */
	public Policy getPolicy() {
		return regReq.getPolicy();
	}
	
	/**
	 * 
	 * @return RegistrationRequest object
	 */
	public RegistrationRequest getRegisterRequest() {
		return regReq;
	}
	
	/**
	 * 
	 * @return FinalChallengeParams
	 */
	public String getFinalChallengeParams() {
		return fcp;
	}

	/**
	 * This method verifies RegistrationRequest if it follows FIDO specification, trusted facets and policy
	 * @param facetid
	 * @param channelBinding
	 * @return two dimensional array of AuthenticatorInfo
	 * @throws UAFException
	 * @throws InvalidException
	 */
	public AuthenticatorInfo[][] process(String facetid, String channelBinding) throws UAFException, InvalidException{
		regReq.validate();
		
		Policy serverPolicy = regReq.getPolicy();
		// Policy matching runs before the facet checks here, but its result is returned only if
		// those checks pass. If setAuthenticatorInfos() was never called, findMatches receives
		// null.
		AuthenticatorInfo[][] selected = serverPolicy.findMatches(authInfos);
		
		// This check must come before the trustedFacets null check, because a failed parse can
		// leave trustedFacets null and any facet would then pass.
		if( facetsParseFailed ) {
			throw new UAFException(UAFException.FACETID_NOT_TRUSTED);
		}
		if( trustedFacets != null ) {
			if( !trustedFacets.verifyFacetID(facetid) ) {
				throw new UAFException(UAFException.FACETID_NOT_TRUSTED);			
			}
		}
		
		ChannelBinding cb = new ChannelBinding();
		if(channelBinding != null) {
			cb.fromJSON(channelBinding); 		
		}		
		FinalChallengeParams fcp = new FinalChallengeParams();
		String appid = regReq.getHeader().getAppID();
		// A null or empty AppID falls back to the facet ID.
		if(appid != null && !appid.isEmpty()) {
			fcp.setAppID(appid);
		}else {
			fcp.setAppID(facetid);
		}
		fcp.setChallenge(regReq.getChallenge()); //c param
		fcp.setFacetID(facetid); //f param
		fcp.setChannelBinding(cb);	//cb	param
		// This value stays null until validation and the facet checks have passed.
		this.fcp = fcp.toJSON();
				
		// There is no null shortcut for a missing accepted list here, unlike AuthReq.process().
		return selected;
	}

}
