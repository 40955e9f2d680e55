/*
 * Holds one authenticator's descriptive properties as a plain bean that converts to and from JSON
 * through the shared Gson in GJson. toJSON serializes the current field values. fromJSON parses a
 * string into a fresh instance and then copies every field onto the receiver, so callers keep
 * their own reference. DiscoveryData carries an array of these objects, and Gson builds that
 * nested array itself without calling these methods.
 */
package etri.fido.uaf.application;

import com.google.gson.JsonSyntaxException;

import etri.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import etri.fido.uaf.protocol.Version;

public class Authenticator {
	
	private  String title;
	private  String aaid;
	private  String description;
	/**
	 * Boxed Boolean, so three states survive a round trip: true, false, and absent (null).
	 */
	private  Version[] supportedUAFVersions;
	private  String assertionScheme;
	/**
	 * Numeric properties use boxed types, so a property missing from the parsed JSON stays null
	 * instead of defaulting to zero. Null fields are left out of toJSON output because the shared
	 * Gson does not serialize nulls.
	 */
	private  Short authenticationAlgorithm;
	private  Short[] attestationTypes;
	private  Integer userVerification;
	private  Short keyProtection;
	private  Short matcherProtection;
	private  Integer attachmentHint;
	private  Boolean isSecondFactorOnly;
	private  Short tcDisplay; 
	private  String tcDisplayContentType;
	private  DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
	private  String icon;
	private String[] supportedExtensionIDs;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getAaid() {
		return aaid;
	}
	public void setAaid(String aaid) {
		this.aaid = aaid;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Version[] getSupportedUAFVersions() {
		return supportedUAFVersions;
	}
	public void setSupportedUAFVersions(Version[] supportedUAFVersions) {
		this.supportedUAFVersions = supportedUAFVersions;
	}
	public String getAssertionScheme() {
		return assertionScheme;
	}
	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}
	public Short getAuthenticationAlgorithm() {
		return authenticationAlgorithm;
	}
	public void setAuthenticationAlgorithm(Short authenticationAlgorithm) {
		this.authenticationAlgorithm = authenticationAlgorithm;
	}
	public Short[] getAttestationTypes() {
		return attestationTypes;
	}
	public void setAttestationTypes(Short[] attestationTypes) {
		this.attestationTypes = attestationTypes;
	}
	public Integer getUserVerification() {
		return userVerification;
	}
	public void setUserVerification(Integer userVerification) {
		this.userVerification = userVerification;
	}
	public Short getKeyProtection() {
		return keyProtection;
	}
	public void setKeyProtection(Short keyProtection) {
		this.keyProtection = keyProtection;
	}
	public Short getMatcherProtection() {
		return matcherProtection;
	}
	public void setMatcherProtection(Short matcherProtection) {
		this.matcherProtection = matcherProtection;
	}
	public Integer getAttachmentHint() {
		return attachmentHint;
	}
	public void setAttachmentHint(Integer attachmentHint) {
		this.attachmentHint = attachmentHint;
	}
	public Boolean getIsSecondFactorOnly() {
		return isSecondFactorOnly;
	}
	public void setIsSecondFactorOnly(Boolean isSecondFactorOnly) {
		this.isSecondFactorOnly = isSecondFactorOnly;
	}
	public Short getTcDisplay() {
		return tcDisplay;
	}
	public void setTcDisplay(Short tcDisplay) {
		this.tcDisplay = tcDisplay;
	}
	public String getTcDisplayContentType() {
		return tcDisplayContentType;
	}
	public void setTcDisplayContentType(String tcDisplayContentType) {
		this.tcDisplayContentType = tcDisplayContentType;
	}
	public DisplayPNGCharacteristicsDescriptor[] getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}
	public void setTcDisplayPNGCharacteristics(DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	
	public String[] getSupportedExtensionIDs() {
		return supportedExtensionIDs;
	}
	public void setSupportedExtensionIDs(String[] supportedExtensionIDs) {
		this.supportedExtensionIDs = supportedExtensionIDs;
	}
	
	/**
	 * Serializes through GJson.gson, which skips final and transient fields. A field added later
	 * appears in the output automatically unless it is declared with either modifier.
	 */
	public String toJSON () {
		return GJson.gson.toJson(this);
	}
	
	/**
	 * Parses into a temporary object of this.getClass() and only then overwrites the receiver, so
	 * a JsonSyntaxException thrown by the parse leaves every field unchanged. The copy is written
	 * out field by field, so a field added to the class must also be copied here, or fromJSON will
	 * keep its old value. Array fields take the parsed object's references, and that object is
	 * then discarded.
	 */
	public void fromJSON(String val) throws JsonSyntaxException {
		Authenticator auth = GJson.gson.fromJson(val, this.getClass());
		this.title = auth.getTitle();  
		this.aaid = auth.getAaid();
		this.description = auth.getDescription();
		this.supportedUAFVersions = auth.getSupportedUAFVersions();
		this.assertionScheme = auth.getAssertionScheme();
		this.authenticationAlgorithm = auth.getAuthenticationAlgorithm();
		this.attestationTypes = auth.getAttestationTypes();
		this.userVerification = auth.getUserVerification();
		this.keyProtection = auth.getKeyProtection();
		this.matcherProtection = auth.getMatcherProtection();
		this.attachmentHint = auth.getAttachmentHint();
		this.isSecondFactorOnly = auth.getIsSecondFactorOnly();
		this.tcDisplay = auth.getTcDisplay();
		this.tcDisplayContentType = auth.getTcDisplayContentType();
		this.tcDisplayPNGCharacteristics = auth.getTcDisplayPNGCharacteristics();
		this.icon = auth.getIcon();
		this.supportedExtensionIDs = auth.getSupportedExtensionIDs();
	}
}
