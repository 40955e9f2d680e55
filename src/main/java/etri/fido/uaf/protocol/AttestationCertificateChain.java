/*
 * Holds an attestation certificate chain as base64url strings, so it serializes to JSON as text.
 * toBytes decodes the strings back to the raw DER-style byte arrays they were built from.
 */
package etri.fido.uaf.protocol;

import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.util.Base64URLHelper;
import etri.fido.uaf.util.Util;

public class AttestationCertificateChain {
	private String[] attCerts;
	
	public AttestationCertificateChain(byte[][] attCerts) {
		this.attCerts = new String[attCerts.length];
		for (int i=0; i<attCerts.length; i++)
			this.attCerts[i] = Base64URLHelper.encodeToString(attCerts[i]);
	}
	
	/**
	 * Ignores this instance and returns a new one parsed from the JSON, which must be an object
	 * with an attCerts string array.
	 */
	public AttestationCertificateChain fromJSON(String val) throws UAFException {
		AttestationCertificateChain attCerts = null;
		attCerts = Util.gson.fromJson(val, AttestationCertificateChain.class);
		return attCerts;
	}
	
	public String[] getAttCerts() {
		return attCerts;
	}

	public byte[][] toBytes() {
		byte[][] attCerts = new byte[this.attCerts.length][];
		for (int i=0; i<this.attCerts.length; i++)
			attCerts[i] = Base64URLHelper.decode(this.attCerts[i]);
		return attCerts;
	}
	
	public String toJSON() {
		return Util.gson.toJson(this);
	}
}
