package etri.fido.uaf.protocol;

import etri.fido.uaf.exception.InvalidException;

/**
 * Common interface of the FIDO UAF protocol messages.
 */

public interface UAFObject {
	/** convert from obj to String */
	String toJSON();

	/** convert from String to obj */
	void fromJSON(String val) throws InvalidException;

	/** validation of the contents. If null field, NOK. */
	void validate() throws InvalidException;
}
