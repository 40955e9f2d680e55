package etri.fido.uaf.processor;

import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.protocol.DeregisterAuthenticator;
import etri.fido.uaf.protocol.DeregistrationRequest;

/**
 * This class lets relying parties verify DeregistrationRequest object and respond message accordingly
 * 
 * 
 */

public class DeregReq {
	/**
	 * A single request object per instance; parseMessage() fills it in place, and both getters
	 * return it.
	 */
	private DeregistrationRequest deregReq = new DeregistrationRequest();
	
	/**
	 * 
	 * @return DeregistrationRequest object
	 */
	public DeregistrationRequest getDeregReq() {
		return deregReq;
	}
	/**
	 * 
	 * @return DeregisterAuthenticator array
	 */
	public DeregisterAuthenticator[] getDeregisterAuthenticators() {
		return deregReq.getAuthenticators();	
	}
	/**
	 * 
	 * @return AppID string
	 */
	public String getAppID() {
		return deregReq.getHeader().getAppID();
	}
	
	/**
	 * 
	 * @return DeregistrationRequest object
	 */
	public DeregistrationRequest getDeregistrationRequest() {
		return deregReq;
	}
	
	/**
	 * Parses DeregistrationRequest
	 * @param val String json format 
	 * @throws UAFException
	 */
	public void parseMessage(String val) throws UAFException {
		try {
			deregReq.fromJSON(val);			
		}catch(Exception e) {
			// Any parse error is wrapped as 1400 carrying the cause's message.
			throw new UAFException(1400, e.getMessage());
		}
	}
	/**
	 * Verifies if DeregistrationRequest follows FIDO specification
	 * @return DeregisterAuthenticator array
	 * @throws UAFException
	 * @throws InvalidException
	 */
	public DeregisterAuthenticator[] process() throws UAFException, InvalidException{
		// Only schema validation runs here. There is no facet, channel binding or policy check,
		// unlike registration and authentication.
		deregReq.validate();	
		return deregReq.getAuthenticators();
	}

}
