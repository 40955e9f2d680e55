/*
 * Groups the supported protocol versions, the client vendor and version, and an array of
 * Authenticator objects into one JSON document, using the shared GJson Gson.
 */
package etri.fido.uaf.application;

import com.google.gson.JsonSyntaxException;

import etri.fido.uaf.protocol.Version;

public class DiscoveryData {

	private Version[] supportedUAFVersions;
	private String clientVendor;
	private Version clientVersion;
	/**
	 * Gson builds each nested Authenticator directly from its fields, so Authenticator.fromJSON is
	 * not involved when this array is parsed.
	 */
	private Authenticator[] availableAuthenticators;
	
	public Version[] getSupportedUAFVersions() {
		return supportedUAFVersions;
	}
	public void setSupportedUAFVersions(Version[] supportedUAFVersions) {
		this.supportedUAFVersions = supportedUAFVersions;
	}
	public String getClientVendor() {
		return clientVendor;
	}
	public void setClientVendor(String clientVendor) {
		this.clientVendor = clientVendor;
	}
	public Version getClientVersion() {
		return clientVersion;
	}
	public void setClientVersion(Version clientVersion) {
		this.clientVersion = clientVersion;
	}
	public Authenticator[] getAvailableAuthenticators() {
		return availableAuthenticators;
	}
	public void setAvailableAuthenticators(Authenticator[] availableAuthenticators) {
		this.availableAuthenticators = availableAuthenticators;
	}
	
	public String toJSON () {
		return GJson.gson.toJson(this);
	}
	
	/**
	 * Parses into a temporary instance first, so a syntax error leaves all four fields untouched.
	 * After a successful parse the fields take the parsed references.
	 */
	public void fromJSON(String val) throws JsonSyntaxException {
		DiscoveryData discover = GJson.gson.fromJson(val, this.getClass());
		this.supportedUAFVersions = discover.getSupportedUAFVersions();
		this.clientVendor = discover.getClientVendor();
		this.clientVersion = discover.getClientVersion();
		this.availableAuthenticators = discover.getAvailableAuthenticators();
	}
}
