/*
 * Carries an extension id, a data string and a fail_if_unknown flag, moved to and from JSON with
 * the shared Gson instance. validate performs no checks at all.
 */
package etri.fido.uaf.protocol;

import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.util.Base64URLHelper;
import etri.fido.uaf.util.Util;

import java.io.UnsupportedEncodingException;

/**
 * Manages id and data fields
 */
public class Extension implements UAFObject
{
	private String id;
	private String data;
	private boolean fail_if_unknown;

	public boolean isFail_if_unknown() {
		return fail_if_unknown;
	}

	public void setFail_if_unknown(boolean fail_if_unknown) {
		this.fail_if_unknown = fail_if_unknown;
	}

	public String getData() {
		return data;
	}

	public String getId() {
		return id;
	}

	/**
	 * Stores the Base64URL encoding of the argument's UTF-8 bytes rather than the argument itself,
	 * so getData returns the encoded form.
	 */
	public void setData(String data) {
		byte[] vBytes = null;
		try {
			vBytes = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String encoded = Base64URLHelper.encodeToString(vBytes);
		this.data = encoded;
	}

	public void setId(String id) {
		this.id = id;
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
		// Copies data straight from the parsed object, bypassing setData, so incoming data is kept
		// exactly as received and is not encoded again.
		Extension extension = Util.gson.fromJson(val, Extension.class);
		this.id = extension.getId();
		this.data = extension.getData();
		this.fail_if_unknown = extension.isFail_if_unknown();
	}

	@Override
	public void validate() throws InvalidException {
		return;
	}
}
