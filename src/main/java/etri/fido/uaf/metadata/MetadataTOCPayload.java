/*
 * Holds the entries list of a metadata TOC payload, parsed by Util.gson. Payload keys without a
 * matching field are skipped, and syntax errors become InvalidException -13.
 */
package etri.fido.uaf.metadata;

import com.google.gson.JsonParseException;

import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.util.Util;

/**
 * Metadata TOC JWT 의 payload
 */
public class MetadataTOCPayload {
	private MetadataTOCPayloadEntry[] entries;

	public MetadataTOCPayloadEntry[] getEntries() {
		return entries;
	}

	public static MetadataTOCPayload fromJSON(String val) throws InvalidException {
		try {
			return Util.gson.fromJson(val, MetadataTOCPayload.class);
		} catch (JsonParseException e) {
			throw new InvalidException(-13, MetadataTOCPayload.class.getName());
		}
	}
}
