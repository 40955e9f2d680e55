/*
 * Data holder describing one authenticator: its index, ASM versions, AAID, key IDs, algorithm,
 * attestation types, protection and verification settings, display capabilities and descriptive
 * text. It is filled by setters or from JSON and read back through getters. Gson's default naming
 * is used, so each JSON key equals the Java field name. Renaming a field therefore changes the
 * JSON it reads and writes. Boxed Short and Integer fields stay null when a key is absent, while
 * the boolean fields fall back to false.
 */
package etri.fido.uaf.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import etri.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;

public class AuthenticatorInfo implements UAFObject {
	/**
	 * Boxed rather than short so an absent index can be told apart from index 0.
	 */
	private Short authenticatorIndex;
	private Version[] asmVersions;
	/**
	 * Serialized under the key "isUserEnrolled" because Gson uses the field name, while the getter
	 * drops the "is" only in its Java name.
	 */
	private boolean isUserEnrolled;
	private boolean hasSettings;
	private String aaid;
	private String assertionScheme;
	private Short authenticationAlgorithm;
	/**
	 * Boxed elements, so a JSON null inside the array becomes a null entry instead of failing to
	 * parse.
	 */
	private Short[] attestationTypes;
	private Integer userVerification;
	private Short keyProtection;
	private Short matcherProtection;
	private Integer attachmentHint;
	private boolean isSecondFactorOnly;
	private boolean isRoamingAuthenticator;
	private String[] supportedExtensionIDs;
	private Short tcDisplay;
	private String tcDisplayContentType;
	private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
	private String title;
	private String description;
	private String icon;
	/**
	 * Declared last but copied in fromJSON right after aaid; the order of copying has no effect
	 * because each field is independent.
	 */
	private String[] keyID;
	

	public String[] getKeyID() {
		return keyID;
	}

	public void setKeyID(String[] keyID) {
		this.keyID = keyID;
	}

	public Short getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	public void setAuthenticatorIndex(Short authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}

	public Version[] getAsmVersions() {
		return asmVersions;
	}

	public void setAsmVersions(Version[] asmVersions) {
		this.asmVersions = asmVersions;
	}

	public boolean isUserEnrolled() {
		return isUserEnrolled;
	}

	public void setUserEnrolled(boolean isUserEnrolled) {
		this.isUserEnrolled = isUserEnrolled;
	}

	public boolean isHasSettings() {
		return hasSettings;
	}

	public void setHasSettings(boolean hasSettings) {
		this.hasSettings = hasSettings;
	}

	public String getAAID() {
		return aaid;
	}

	public void setAAID(String aaid) {
		this.aaid = aaid;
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

	public boolean isSecondFactorOnly() {
		return isSecondFactorOnly;
	}

	public void setSecondFactorOnly(boolean isSecondFactorOnly) {
		this.isSecondFactorOnly = isSecondFactorOnly;
	}

	public boolean isRoamingAuthenticator() {
		return isRoamingAuthenticator;
	}

	public void setRoamingAuthenticator(boolean isRoamingAuthenticator) {
		this.isRoamingAuthenticator = isRoamingAuthenticator;
	}

	public String[] getSupportedExtensionIDs() {
		return supportedExtensionIDs;
	}

	public void setSupportedExtensionIDs(String[] supportedExtensionIDs) {
		this.supportedExtensionIDs = supportedExtensionIDs;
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

	public void setTcDisplayPNGCharacteristics(
			DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	@Override
	public void fromJSON(String val) {
		// A new Gson is built on each call. Parsing goes into a temporary instance whose every
		// field is then copied into this one, so callers can refill an existing object in place. A
		// null or empty string makes Gson return null, and the first copy then throws
		// NullPointerException. A field added to the class must also get a copy line here, or it
		// is silently dropped.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		AuthenticatorInfo tauthinfo = gson.fromJson(val, this.getClass());
		authenticatorIndex = tauthinfo.getAuthenticatorIndex();
		asmVersions = tauthinfo.getAsmVersions();
		isUserEnrolled = tauthinfo.isUserEnrolled();
		hasSettings = tauthinfo.isHasSettings();
		aaid = tauthinfo.getAAID();
		keyID = tauthinfo.getKeyID();
		assertionScheme = tauthinfo.getAssertionScheme();
		authenticationAlgorithm = tauthinfo.getAuthenticationAlgorithm();
		attestationTypes = tauthinfo.getAttestationTypes();
		userVerification = tauthinfo.getUserVerification();
		keyProtection = tauthinfo.getKeyProtection();
		matcherProtection = tauthinfo.getMatcherProtection();
		attachmentHint = tauthinfo.getAttachmentHint();
		isSecondFactorOnly = tauthinfo.isSecondFactorOnly();
		isRoamingAuthenticator = tauthinfo.isRoamingAuthenticator();
		supportedExtensionIDs = tauthinfo.getSupportedExtensionIDs();
		tcDisplay = tauthinfo.getTcDisplay();
		tcDisplayContentType = tauthinfo.getTcDisplayContentType();
		tcDisplayPNGCharacteristics = tauthinfo.getTcDisplayPNGCharacteristics();
		title = tauthinfo.getTitle();
		description = tauthinfo.getDescription();
		icon = tauthinfo.getIcon();		
	}

	@Override
	public String toJSON() {
		// Pretty printing makes the output multi-line; fields left null are omitted because Gson
		// skips nulls unless told otherwise.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String val = gson.toJson(this);
		return val;
	}

	@Override
	public void validate() {
		
	}

}
