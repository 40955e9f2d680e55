package etri.fido.uaf.protocol;

import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.util.ObjectCheck;
import etri.fido.uaf.util.Util;

/**
 * Manages AAID and KeyID
 */
public class DeregisterAuthenticator implements UAFObject
{
	/**
	 * Public fields are serialized under these names, so aaid and keyID are the JSON keys.
	 */
	public String aaid;

	/**
	 * Identifies the registered key to be removed.
	 */ 
	public String keyID;
	private final int aaidMaxSize = 9;
	private final int keyIDMaxSize = 2048;
	private final int keyIDMinSize = 32;

	public String getAAID() {
		return aaid;
	}
	
	public void setAAID(String aaid) {
		this.aaid = aaid;
	}
	public String getKeyID() {
		return keyID;
	}
	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}

	/**
	 * serialize the object as JSON
	 */
	public String toJSON() {
		return Util.gson.toJson (this);
	}

	/**
	 * parse the JSON into object
	 */
	public void fromJSON (String val) throws InvalidException {
		DeregisterAuthenticator h = Util.gson.fromJson(val, this.getClass());
		this.aaid = h.getAAID();
		this.keyID = h.getKeyID();
	}

	/**
	 * check the validity of the fields
	 */
	public void validate() throws InvalidException
	{
		ObjectCheck oc = new ObjectCheck(getClass().getName());

		oc.setObject(aaid);
		oc.nullCheck();
		oc.emptyCheck();
		// The AAID may be at most 9 long, and aaidCheck() validates its format.
		oc.bufferMaxCheck(aaidMaxSize);
		oc.aaidCheck(aaid);

		oc.setObject(keyID);
		oc.nullCheck();
		oc.emptyCheck();
		oc.bufferMaxCheck(keyIDMaxSize);
		// The keyID must be between 32 and 2048 long.
		oc.bufferMinCheck(keyIDMinSize);
	}
}
