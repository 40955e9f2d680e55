/*
 * Authenticator metadata statement as a plain object that toJSON and fromJSON map to and from JSON
 * through the shared Util.gson instance. The setters let code build a statement by hand, while
 * several fields have no getter and are only written. MetadataService builds these objects with
 * fromJSON from downloaded, hash-checked text.
 */
package etri.fido.uaf.metadata;

import com.google.gson.JsonParseException;

import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.protocol.Version;
import etri.fido.uaf.util.Util;

/**
 * 인증장치의 Metadata Statement (FIDO Metadata Statement 규격의 JSON 필드명을 따른다)
 */
public class MetadataStatement {
	private String aaid;
	private String description;
	private short authenticatorVersion;
	private Version[] upv;
	private String assertionScheme;
	private short authenticationAlgorithm;
	private short publicKeyAlgAndEncoding;
	/**
	 * This field is set through setAttestationType, in the singular, while the getter is
	 * getAttestationTypes.
	 */
	private short[] attestationTypes;
	/**
	 * Nested array kept exactly as deserialized. No code here reads it or checks its shape.
	 */
	private VerificationMethodDescriptor[][] userVerificationDetails;
	private short keyProtection;
	private short matcherProtection;
	/**
	 * Set through setAttachmentHintTypes. Gson binds it by this field name, not by the setter's
	 * name.
	 */
	private int attachmentHint;
	/**
	 * Gson works on fields, not setters, so the name of setSecondFactorOnly plays no part in the
	 * JSON key.
	 */
	private boolean isSecondFactorOnly;
	private short tcDisplay;
	private String tcDisplayContentType;
	private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
	/**
	 * Returned as the same array object by the getter, so a caller that edits it changes this
	 * statement.
	 */
	private String[] attestationRootCertificates;
	private String icon;

	public String getAaid() {
		return aaid;
	}
	public void setAaid(String aaid) {
		this.aaid = aaid;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public short getAuthenticatorVersion() {
		return authenticatorVersion;
	}
	public void setAuthenticatorVersion(short authenticatorVersion) {
		this.authenticatorVersion = authenticatorVersion;
	}
	public void setUpv(Version[] upv) {
		this.upv = upv;
	}
	public String getAssertionScheme() {
		return assertionScheme;
	}
	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}
	public void setAuthenticationAlgorithm(short authenticationAlgorithm) {
		this.authenticationAlgorithm = authenticationAlgorithm;
	}
	public void setPublicKeyAlgAndEncoding(short publicKeyAlgAndEncoding) {
		this.publicKeyAlgAndEncoding = publicKeyAlgAndEncoding;
	}
	public short[] getAttestationTypes() {
		return attestationTypes;
	}
	public void setAttestationType(short[] attestationTypes) {
		this.attestationTypes = attestationTypes;
	}
	public void setUserVerificationDetails(VerificationMethodDescriptor[][] userVerificationDetails) {
		this.userVerificationDetails = userVerificationDetails;
	}
	public short getKeyProtection() {
		return keyProtection;
	}
	public void setKeyProtection(short keyProtection) {
		this.keyProtection = keyProtection;
	}
	public void setMatcherProtection(short matcherProtection) {
		this.matcherProtection = matcherProtection;
	}
	public void setAttachmentHintTypes(int attachmentHint) {
		this.attachmentHint = attachmentHint;
	}
	public void setSecondFactorOnly(boolean isSecondFactorOnly) {
		this.isSecondFactorOnly = isSecondFactorOnly;
	}
	public void setTcDisplay(short tcDisplay) {
		this.tcDisplay = tcDisplay;
	}
	public void setTcDisplayContentType(String tcDisplayContentType) {
		this.tcDisplayContentType = tcDisplayContentType;
	}
	public void setTcDisplayPNGCharacteristics(DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}
	public String[] getAttestationRootCertificates() {
		return attestationRootCertificates;
	}
	public void setAttestationRootCertificates(String[] attestationRootCertificates) {
		this.attestationRootCertificates = attestationRootCertificates;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Uses the same Gson instance as fromJSON, so a statement written here reads back with the
	 * same field mapping.
	 */
	public String toJSON() {
		return Util.gson.toJson(this);
	}

	/**
	 * Gson returns null rather than throwing for null or empty input, so the caller must handle a
	 * null result. Only a JsonParseException becomes InvalidException code -13, JSON_SYNTAX_ERROR.
	 * For example, a truncated object such as {"aaid": fails that way.
	 */
	public static MetadataStatement fromJSON(String val) throws InvalidException {
		try {
			return Util.gson.fromJson(val, MetadataStatement.class);
		} catch (JsonParseException e) {
			throw new InvalidException(-13, MetadataStatement.class.getName());
		}
	}
}
