/*
 * Holds the final challenge parameters (appID, challenge, facetID, channel binding) and moves them
 * to and from JSON. The JSON is produced and read by Util.gson and carried as Base64URL-encoded
 * UTF-8 text. validate checks that the local fields are present and applies size limits. verify
 * compares this object with one received from a client and throws UAFException at the first
 * mismatch. The received object must be given its TrustedFacets through setTrustedFacets before
 * verify is called, because the facet check reads them from that argument.
 */
package etri.fido.uaf.protocol;

import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.util.Base64URLHelper;
import etri.fido.uaf.util.ObjectCheck;
import etri.fido.uaf.util.Util;

import java.io.UnsupportedEncodingException;

public class FinalChallengeParams implements UAFObject {
	
	private String appID;
	private String challenge;
	private String facetID;
	private ChannelBinding channelBinding;
	/**
	 * Because the field is transient, gson neither writes nor reads it, so fromJSON never restores
	 * it and it has to be set again after parsing.
	 */
	private transient TrustedFacets trustedFacets;	//no json

	//final
	private final int appIDMaxSize = 512;
	/**
	 * The challenge limits below are passed to ObjectCheck in validate as the upper and lower
	 * bounds on the challenge.
	 */
	private final int challengeMaxSize = 64;
	private final int challengeMinSize = 8;
	private final int facetIDMaxSize = 512;
	
	public String getAppID(){
		return appID;
	}
	public void setAppID(String val) {
		appID = val;
	}
	public String getChallenge() {
		return challenge;
	}
	public void setChallenge(String val) {
		challenge = val;
	}
	public String getFacetID(){
		return facetID;
	}
	public void setFacetID(String val) {
		facetID = val;
	}
	public ChannelBinding getChannelBinding() {
		return channelBinding;
	}
	public void setChannelBinding(ChannelBinding val) {
		channelBinding = val;
	}
	
	public String toJSON() {
	    // gson serializes the non-transient fields, then the JSON text is turned into UTF-8 bytes
	    // and Base64URL-encoded; if the encoding step throws, null is returned.
	    String strJson = Util.gson.toJson(this);

	    String encoded = null;
        try {
            encoded = Base64URLHelper.encodeToString(strJson.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
	    return encoded;
	}

	@Override
	public void fromJSON(String val) throws InvalidException {
	    byte[] tDecoded = Base64URLHelper.decode(val);
	    String decoded = null;
        try {
            decoded = new String(tDecoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

		// The text is parsed into a fresh instance and only the four JSON fields are copied, so
		// any trustedFacets already set on this object is kept.
		FinalChallengeParams r = Util.gson.fromJson(decoded, getClass());
		this.appID = r.getAppID();
		this.challenge = r.getChallenge();
		this.facetID = r.getFacetID();
		this.channelBinding = r.getChannelBinding();
	}
	
	/**
	 * Verify final challenge parameters by comparing them with the given object.
	 * @param fcp is a received object from a client(browser)
	 * @param channelOn whether the channel binding is verified as well
	 * @return true if all parameters match
	 * @throws UAFException if a parameter does not match
	 */
	public boolean verify(FinalChallengeParams fcp, boolean channelOn) throws UAFException {
		
		// verify appID
		String val = fcp.getAppID();
		// This object's appID and challenge are dereferenced, so they must be non-null; both
		// comparisons are exact String equality.
		if (! appID.equals(val)) {
			throw new UAFException(1498, "AppID mismatched");
		}
		
		// verify challenge
		String c = fcp.getChallenge();
		if (! challenge.equals(c)) {
			throw new UAFException(1498, "Challenge value mismatched");
		}
		
		// verify FacetID using TrustedFacet
		if (! fcp.getTrustedFacets().verifyFacetID(facetID)) {
			// The facet check pairs this object's own facetID with the trusted facets attached to
			// the received fcp.
			throw new UAFException(1498, "FacetID value mismatched");
		}
		
		// verify channel binding
		if (channelOn && ! channelBinding.verify(fcp.getChannelBinding()))
			throw new UAFException(1490);	
		
		// Channel binding is compared only when channelOn is true, and a mismatch there throws
		// code 1490 instead of 1498.
		return true;
	}
	
	@Override
	public void validate() throws InvalidException {
		ObjectCheck oc = new ObjectCheck(this.getClass().getName());
		
		// Each setObject call changes the target of the checks that follow it, so every group of
		// checks must come after its own setObject.
		oc.setObject(appID);
		oc.nullCheck();
		oc.emptyCheck();
		oc.bufferMaxCheck(appIDMaxSize);
		
		oc.setObject(challenge);
		oc.nullCheck();
		oc.emptyCheck();				
		oc.bufferMaxCheck(challengeMaxSize);
		oc.bufferMinCheck(challengeMinSize);
		
		oc.setObject(facetID);
		oc.nullCheck();
		oc.emptyCheck();				
		oc.bufferMaxCheck(facetIDMaxSize);
		
		// channelBinding is required here even though verify consults it only when channelOn is
		// set.
		oc.setObject(channelBinding);
		oc.nullCheck();		
		oc.emptyCheck();		
	}
	
	/**
	 * @param trustedFacets
	 * store TrustedFacets object
	 */
	public void setTrustedFacets(TrustedFacets trustedFacets) {
		this.trustedFacets = trustedFacets;
	}
	
	public TrustedFacets getTrustedFacets() {
		return trustedFacets;
	}
	

}
