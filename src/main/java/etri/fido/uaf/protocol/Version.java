/*
 * Represents the protocol version as a major and a minor number, defaulting to 1.0. validate and
 * isValid both accept only 1.0, and validate also rejects a missing field. JSON conversion uses a
 * pretty-printing Gson that is built on each call.
 */
package etri.fido.uaf.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import etri.fido.uaf.exception.InvalidException;

import java.io.Serializable;

/**
 * UAF protocol version (major, minor).
 */

public class Version implements UAFObject, Serializable {
	private static final long serialVersionUID = 6983953710109658945L;
	private Short major;
	private Short minor;
	
	public Version() {
		major = 1;
		minor = 0;
	}
	
	public Version(int major, int minor) {
		// Casting narrows each int to short, so 65537 becomes 1.
		this.major = (short) major; this.minor = (short) minor;
	}
	
	public boolean equals(Version version) {
		// Each Short is unboxed and compared by value, not by reference.
		if (major != version.getMajor()) {
			return false;
		}
		if (minor != version.getMinor()) {
			return false;
		}
		return true;
	}
	/** major 1, minor 0 */
	public static boolean isValid(Version version) {
		if (version.getMajor() == 1 && version.getMinor() == 0)
			return true;
		else
			return false;
	}
	
	public short getMajor() {
		return major;
	}
	public short getMinor() {
		return minor;
	}

	public void setMajor(short major) {
		this.major = major;
	}
	public void setMinor(short minor) {
		this.minor = minor;
	}
	
	@Override
	public String toJSON() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}

	@Override
	public void fromJSON(String val) throws InvalidException {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		// Parses into a temporary Version and copies its two numbers into this one.
		Version h = gson.fromJson(val, this.getClass());
		this.major = h.getMajor();
		this.minor = h.getMinor();
	}

	@Override
	public void validate() throws InvalidException {
		// Null fields are checked first, so the version comparison below never unboxes a null.
		if (major == null || minor == null) {
			throw new InvalidException(-9, getClass().getName());
		}

		if (!(major == 1 && minor == 0)) {
			throw new InvalidException(-12, getClass().getName());
		}
	}
}
