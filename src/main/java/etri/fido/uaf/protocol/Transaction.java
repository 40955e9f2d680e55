/*
 * Holds the content shown for transaction confirmation, either text or a PNG image, kept
 * base64url-encoded in content. The setters encode and the matching getters decode. Two hash
 * methods give SHA-256, one over the encoded string and one over the decoded bytes. fromJSON
 * copies the three fields, and validate accepts anything.
 */
package etri.fido.uaf.protocol;

import etri.fido.uaf.auth.common.AuthException;
import etri.fido.uaf.auth.crypto.CryptoHelper;
import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import etri.fido.uaf.util.Base64URLHelper;
import etri.fido.uaf.util.Util;

/**
 * Transaction content for the transaction confirmation display.
 */

public class Transaction implements UAFObject {
	public static final String text = "text/plain";
	public static final String image = "image/png";

	private String contentType;
	private String content;
	private DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setTextContent(String content) {
		// Text is turned into bytes with the platform default charset, and getTextContent decodes
		// with that same default.
		this.content = Base64URLHelper.encodeToString(content.getBytes());
	}

	public void setImageContent(byte[] content) {
		this.content = Base64URLHelper.encodeToString(content);
	}

	public String getContentType() {
		return contentType;
	}

	public String getContent() {
		return content;
	}

	public String getTextContent() {
		byte[] decoded = Base64URLHelper.decode(content);
		return new String(decoded);
	}

	public byte[] getImageContent() {
		return Base64URLHelper.decode(content);
	}

	public byte[] getContentHash() {
		byte h[] = null;
		try {
			// Hashes the bytes of the base64url string itself, not the decoded content;
			// getDecodedContentHash hashes the decoded bytes instead.
			h = CryptoHelper.hashWithSHA256(content.getBytes());
		} catch (AuthException e) {
			// The failure is printed and null is returned.
			e.printStackTrace();
		}

		return h;
	}

	public byte[] getDecodedContentHash() {
		byte h[] = null;
		try {
			h = CryptoHelper.hashWithSHA256(Base64URLHelper.decode(content));
		} catch (AuthException e) {
			e.printStackTrace();
		}

		return h;
	}

	public DisplayPNGCharacteristicsDescriptor getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}

	public void setTcDisplayPNGCharacteristics(
			DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}

	@Override
	public String toJSON() {
		return Util.gson.toJson(this);
	}
	
	@Override
	public void fromJSON(String val) throws InvalidException {
		Transaction h = Util.gson.fromJson(val, Transaction.class);
		this.contentType = h.getContentType();
		this.content = h.getContent();
		this.tcDisplayPNGCharacteristics = h.getTcDisplayPNGCharacteristics();
	}
	
	/**
	 * No checks are made: any content type and any content, including null, pass.
	 */
	@Override
	public void validate() throws InvalidException {
		// nothing
	}	
}
