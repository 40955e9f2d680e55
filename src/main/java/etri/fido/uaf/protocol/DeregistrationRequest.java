package etri.fido.uaf.protocol;

import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.util.ObjectCheck;
import etri.fido.uaf.util.Util;

/**
 * Deregistration request message
 *
 * Manages OperationHeader and DeregisterAuthenticator[] which have AAID and KeyID elements
 */
public class DeregistrationRequest implements UAFObject
{
	private OperationHeader header;

	private DeregisterAuthenticator[] authenticators;

	/**
	 * Leaves authenticators null. setAuthenticators() must be called before validate() or
	 * setAuthenticator().
	 */
	public DeregistrationRequest()
	{
		header = new OperationHeader();
		header.setOp("Dereg");
	}

	/**
	 * overloaded constructor that takes the number of authenticators
	 * to deregister
	 * @param size
	 */
	public DeregistrationRequest(int size)
	{
		header = new OperationHeader();
		header.setOp("Dereg");
		// Every slot starts null until setAuthenticator() fills it.
		authenticators = new DeregisterAuthenticator[size];
	}

	public DeregisterAuthenticator[] getAuthenticators()
	{
		return authenticators;
	}

	public void setAuthenticator(DeregisterAuthenticator authenticator, int index)
	{
		// The index must be below the size given to the constructor.
		authenticators[index] = authenticator;
	}

	/**
	 * check the validity of the fields
	 */
	public void validate() throws InvalidException
	{
    ObjectCheck oc = new ObjectCheck (getClass().getName());

    // validate header
    oc.setObject (header);
    // The null check must come before header.validate() to avoid calling it on null.
    oc.nullCheck ();
    header.validate();

    oc.setObject(authenticators);
    // Only the array reference is checked, not its entries.
    oc.nullCheck();
	}

	/**
	 * serialize the object as JSON 
	 */
	public String toJSON() {
		// The message goes out as a JSON array holding one request.
		DeregistrationRequest[] deregArray = new DeregistrationRequest[1];
		deregArray[0] = this;
		return Util.gson.toJson(deregArray);
	}

	/**
	 * deserialize the JSON into object
	 * @param val
	 * @throws InvalidException
	 */
	public void fromJSON (String val) throws InvalidException {
		DeregistrationRequest dr = null;
		DeregistrationRequest[] ra = Util.gson.fromJson(val, DeregistrationRequest[].class);
		// Only the first element is used. An empty array throws.
		dr = ra[0];
		this.header = dr.getHeader();
		this.authenticators = dr.getAuthenticators();
	}

	public OperationHeader getHeader() {
		return header;
	}
	
	public void setHeader(OperationHeader header) {
		this.header = header;
	}

	public void setAuthenticators (DeregisterAuthenticator[] authenticators) {
		this.authenticators = authenticators;
	}
	
	public void setAppID(String appID) {
		// Requires a non-null header. Both constructors create one.
		this.header.setAppID(appID);
	}
}
