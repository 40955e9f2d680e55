package etri.fido.uaf.protocol;

import com.google.gson.JsonSyntaxException;

import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.metadata.Registry;
import etri.fido.uaf.util.Util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * MatchCriteria is criteria used by a relying party RP to filter what kind of authenticators can be used for a given authentication scenario.
 */
public class MatchCriteria implements UAFObject, Serializable {
	
	private static final long serialVersionUID = -1855668061745347229L;
	
	private ArrayList<String> aaid; // "vendorID#00001"
	private ArrayList<String> vendorID; // "vendorID" only
	private ArrayList<String> keyIDs;
	private Long userVerification;
	private Short keyProtection;
	private Short matcherProtection;
	private Long attachmentHint;
	private Short tcDisplay;
	private ArrayList<Short> authenticationAlgorithms;
	private ArrayList<String> assertionSchemes;
	private ArrayList<Short> attestationTypes;
	private Short authenticatorVersion;
	
	private Extension[] exts;

	/**
	 * True exactly when an AAID list exists; no other criterion is looked at.
	 */
	public boolean validCheck() {
		if (aaid != null)
			return true;

		return false;
	}

	/**
	 * Compare provided AAID with the AAIDs in the Policy.
	 * @param aaid
	 * @return a boolean indicator whether provided AAID matches to policy's
	 */
	public boolean matchesAAID(String aaid) {

		// Needs the aaid list to be set; validCheck reports whether it is.
		for (int i = 0; i < this.aaid.size(); i++) {
			if (this.aaid.get(i).equals(aaid)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean matchesVendorID(String aaid) {
		// The vendor ID is the first four characters of the AAID, so "1234#ABCD" gives "1234". The
		// AAID needs at least four characters, and the vendorID list must be set.
		String v = aaid.substring(0, 4);		
		return vendorID.contains(v);
	}
	
	/**
	 * Compare entities in Policy and provided array.
	 * @param keyIDs
	 * @return array intersection of Policy's and provided KeyIDs<br>
	 *         If no common entity exist, then an empty array is returned<br>
	 *         If the provided array is null then null is returned
	 */
	public String[] matchesKeyIDs(String[] keyIDs) {

		if (keyIDs == null) {
			return null;
		}

		ArrayList<String> matched = new ArrayList<String>();

		int len1 = this.keyIDs.size();

		for (int i = 0; i < len1; i++) {
			int len2 = keyIDs.length;
			for (int j = 0; j < len2; j++) {
				if (this.keyIDs.get(i).equals(keyIDs[j])) {
					matched.add(keyIDs[j]);
				}
			}
		}

		// The result follows the policy list's order, and a key ID listed twice in the policy is
		// returned twice. this.keyIDs must be set whenever the argument is non-null.
		return matched.toArray(new String[matched.size()]);
	}

	/**
	 * Compare provided UVM with UVM Mask of the Policy.
	 * @param userVerification
	 * @return a boolean indicator whether provided UVM matched or not
	 */
	public boolean matchesUserVerification(long userVerification) {

		// MUST be the same, or overlap when neither side has "uvmAll" (0x400)
		if (this.userVerification != userVerification) {
			// Reached only when the values differ, so equal values pass even if they carry the all
			// flag. this.userVerification must be set because it is unboxed.
			if ( (userVerification & Registry.User_Verify_All) != 0 )
				return false;
			if ( (this.userVerification & Registry.User_Verify_All) != 0 )
				return false;
			if ( ( this.userVerification & userVerification) == 0 )
				return false;
		}

		return true;
	}

	/**
	 * Compare provided keyProtection with KeyProtection of the Policy.
	 * @param keyProtection
	 * @return a boolean indicator whether provided keyProtection matched or not
	 */
	public boolean matchesKeyProtection(long keyProtection) {
		
		long n =  this.keyProtection & keyProtection;
		// The lowest bit set in both policy and caller decides. With policy bits A|B and caller
		// bit B, n is B, and the result is true if B is a listed protection. No shared bit gives n
		// = 0 and false. this.keyProtection must be set because it is unboxed.
		switch((int)Long.lowestOneBit(n)) {
		case Registry.Key_Protection_Software:
		case Registry.Key_Protection_Hardware:
		case Registry.Key_Protection_TEE:
		case Registry.Key_Protection_Secure_Element:
		case Registry.Key_Protection_Remote_Handle:
			return true;
		default:
			return false;	
		}	
	}
	
	/**
	 * Compare provided matcherProtection with MatcherProtection of the Policy.
	 * @param matcherProtection
	 * @return a boolean indicator whether provided matcherProtection matched or not
	 */
	public boolean matchesMatcherProtection(long matcherProtection) {
		
		long n = this.matcherProtection & matcherProtection;
		
		// Same rule as key protection: the lowest shared bit must be a listed matcher protection,
		// and this.matcherProtection must be set.
		switch((int)Long.lowestOneBit(n)) {
		case Registry.Matcher_Protection_Software:
		case Registry.Matcher_Protection_TEE:
		case Registry.Matcher_Protection_On_Chip:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Compare provided attachmentHint with AttachmentHint of the Policy.
	 * @param attachmentHint
	 * @return a boolean indicator whether provided attachmentHint matched or not
	 */
	public boolean matchesAttachmentHint(long attachmentHint) {
		
		long n = this.attachmentHint & attachmentHint;
		
		// The lowest bit shared with the policy must be a listed hint. this.attachmentHint must be
		// set.
		switch((int)Long.lowestOneBit(n))
		{
		case Registry.Attachment_Hint_Internal:
		case Registry.Attachment_Hint_External:
		case Registry.Attachment_Hint_Wired:
		case Registry.Attachment_Hint_Wireless:
		case Registry.Attachment_Hint_NFC:
		case Registry.Attachment_Hint_Bluetooth:
		case Registry.Attachment_Hint_Network:
		case Registry.Attachment_Hint_Ready:
		case Registry.Attachment_Hint_Wifi_Direct:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Compare provided tcDisplay with tcDisplay of the Policy.
	 * @param tcDisplay
	 * @return a boolean indicator whether provided tcDisplay matched or not
	 */
	public boolean matchesTCDisplay(short tcDisplay) {		

		long n = this.tcDisplay & tcDisplay;
		
		// The lowest bit shared with the policy must be a listed display type. this.tcDisplay must
		// be set.
		switch((int)Long.lowestOneBit(n)) {
		case Registry.Transaction_Confirmation_Display_Any:
		case Registry.Transaction_Confirmation_Display_Privileged_Software:
		case Registry.Transaction_Confirmation_Display_TEE:
		case Registry.Transaction_Confirmation_Display_Hardware:
		case Registry.Transaction_Confirmation_Display_Remote:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Compare provided authAlg with shortArray of authenticationAlgorithms of the Policy.
	 * @param authAlg
	 * @return a boolean indicator whether provided authAlg matched or not
	 */
	public boolean matchesAuththencationAlgorithms(short authAlg) {

		for (int i = 0; i < authenticationAlgorithms.size(); i++) {
			// An entry counts only if it equals authAlg and authAlg is a listed algorithm. An
			// equal but unlisted value keeps the loop running and ends in false.
			long n =  (authenticationAlgorithms.get(i) == authAlg) ? authAlg : 0;
			
			switch ((int)n) {
			case Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_Raw:
			case Registry.UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_DER:
			case Registry.UAF_Alg_Sign_RSASSA_PSS_SHA256_Raw:
			case Registry.UAF_Alg_Sign_RSASSA_PSS_SHA256_DER:
			case Registry.UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_Raw:
			case Registry.UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_DER:
				return true;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Compare provided scheme with array of assertionSchemes of the Policy.
	 * @param scheme
	 * @return a boolean indicator whether provided scheme matched or not
	 */
	public boolean matchesAssertionSchemes(String scheme) {

		for (int i = 0; i < assertionSchemes.size(); i++) {
			if (assertionSchemes.get(i).equals(scheme)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compare provided attTypes with array of attestationTypes of the Policy.
	 * @param attTypes
	 * @return a boolean indicator whether provided attTypes matched or not
	 */
	public boolean matchesAttestationTypes(Short[] attTypes) {
		
		// attTypes must be non-null. The result is true as soon as any one entry matches.
		for (int i = 0; i < attTypes.length; i++) {
			if (matchesAttestationType(attTypes[i]))
				return true;
		}
		return false;
	}
	
	/**
	 * Compare provided attType with array of attestationTypes of the Policy.
	 * @param attType
	 * @return a boolean indicator whether provided attTypes matched or not
	 */
	public boolean matchesAttestationType(short attType) {
		Short[] attTypes = getAttestationTypes();
		if (attTypes == null)
			return false;
		
		for (int i = 0; i < attTypes.length; i++) {
			// A policy entry matches when its AND with attType equals one of the two attestation
			// tags exactly. Entries are unboxed, so a null entry throws.
			long n =  attTypes[i] & attType;
			switch ((int)n) {
			case Registry.Tag_Attestation_Basic_Full:
				return true;
			case Registry.Tag_Attestation_Basic_Surrogate:
				return true;
			default:
				break;
			}
		}
		return false;
	}
	
	/**
	 * Compare provided authVersion with authenticatorVersion of the Policy.
	 * @param authVersion
	 * @return a boolean indicator whether provided authVersion matched or not
	 */
	public boolean matchesAuthenticatorVersion(short authVersion) {
		
		// Passes when the policy version is at most authVersion. The field is unboxed, so it must
		// be set first.
		if (this.authenticatorVersion <= authVersion)
			return true;
		
		return false;
	}
	
	/**
	 * No checks are performed.
	 */
	@Override
	public void validate() throws InvalidException {
	}

	/**
	 * Appends to any existing list rather than replacing it. The other array setters behave the
	 * same way.
	 */
	public void setAAIDs(String[] aaid) {
		if (this.aaid == null) {
			this.aaid = new ArrayList<String>();
		}
			
		for (int i = 0; i < aaid.length; i++)
			this.aaid.add(aaid[i]);	
	}
	
	public void addAAID(String aaid) {
		if (this.aaid == null)
			this.aaid = new ArrayList<String>();
		
		this.aaid.add(aaid);	
	}
	
	public String[] getAAIDs() {
		if (aaid != null)
			return aaid.toArray(new String[aaid.size()]);
		return null;
	}
	
	public ArrayList<String> getAAIDList(){
		return aaid;
	}
	
	public String[] getVendorID() {
		// Needs a non-null vendorID list.
		return vendorID.toArray(new String[vendorID.size()]);
	}
	
	public ArrayList<String> getVendorIDList() {
		return vendorID;
	}
	
	public void setVendorID(String aaid){
		if (vendorID == null)
			vendorID = new ArrayList<String>();
		
		// Stores only the four-character prefix, so matchesVendorID compares values in the same
		// form.
		String v = aaid.substring(0, 4);
		vendorID.add(v);
	}
		
	public void setExtension(Extension[] exts) {
		this.exts = exts;
	}

	public Short getKeyProtection() {
		return keyProtection;	
	}
	
	public Extension[] getExtensions() {
		return exts;
	}

	public String[] getKeyIDs() {
		if (keyIDs != null)
			return keyIDs.toArray(new String[keyIDs.size()]);
		return null;
	}
	
	public ArrayList<String> getKeyIDList() {
		return keyIDs;
	}
	
	public void addKeyID(String keyID){
		if (keyIDs == null)
			keyIDs = new ArrayList<String>();
		
		keyIDs.add(keyID);
	}
	
	public void setKeyIDs(String[] keyIDs) {
		if (keyIDs == null)
			return;
		
		// A null argument changes nothing, and an empty one leaves a null list null.
		if (this.keyIDs == null && keyIDs.length > 0)
			this.keyIDs = new ArrayList<String>();
		
		for (int i = 0; i < keyIDs.length; i++)
			this.keyIDs.add(keyIDs[i]);
	}
	
	public Long getUserVerification() {
		return userVerification;
	}
	
	public void setUserVerification(long userVerification) {
		this.userVerification = userVerification;
	}
	
	public Short getMatcherProtection() {
		return matcherProtection;
	}
	
	public void setMatcherProtection(short matcherProtection) {
		this.matcherProtection = matcherProtection;
	}
	
	public Long getAttachmentHint() {
		return attachmentHint;
	}
	
	public void setAttachmentHint(long attachmentHint) {
		this.attachmentHint = attachmentHint;
	}
	
	public Short getTcDisplay() {
		return tcDisplay;
	}
	
	public void setTcDisplay(short tcDisplay) {
		this.tcDisplay = tcDisplay;
	}
	
	public Short[] getAuthenticationAlgorithms() {
		if (authenticationAlgorithms != null){
			return authenticationAlgorithms.toArray(new Short[authenticationAlgorithms.size()]);
		}
		return null;
	}
	
	public ArrayList<Short> getAuthenticationAlgorithmList() {
		return authenticationAlgorithms;
	}
	
	public void setAuthenticationAlgorithms(Short[] authenticationAlgorithms) {
		if (this.authenticationAlgorithms == null)
			this.authenticationAlgorithms = new ArrayList<Short>();
		
		for (int i = 0; i < authenticationAlgorithms.length; i++)
			this.authenticationAlgorithms.add(authenticationAlgorithms[i]);
	}
	
	public String[] getAssertionSchemes() {
		if (assertionSchemes != null)
			return assertionSchemes.toArray(new String[assertionSchemes.size()]);
		return null;
	}
	
	public ArrayList<String> getAssertionSchemeList() {
		return assertionSchemes;
	}
	
	public void setAssertionSchemes(String[] assertionSchemes) {
		if (this.assertionSchemes == null)
			this.assertionSchemes = new ArrayList<String>();
		
		for (int i = 0; i < assertionSchemes.length; i++)
			this.assertionSchemes.add(assertionSchemes[i]);
	}
	
	public Short[] getAttestationTypes() {
		if (attestationTypes != null)
			return attestationTypes.toArray(new Short[attestationTypes.size()]);
		return null;
	}
	
	public ArrayList<Short> getAttestationTypeList() {
		return attestationTypes;
	}
	
	public void setAttestationTypes(Short[] attestationTypes) {
		if (this.attestationTypes == null)
			this.attestationTypes = new ArrayList<Short>();

		for (int i = 0; i < attestationTypes.length; i++)
			this.attestationTypes.add(attestationTypes[i]);
	}
	
	public Short getAuthenticatorVersion() {
		return authenticatorVersion;
	}
	
	public void setAuthenticatorVersion(short authenticatorVersion) {
		this.authenticatorVersion = authenticatorVersion;
	}

	public void setKeyProtection(short keyProtection) {
		this.keyProtection = keyProtection;
	}

	/**
	 *  gson to Json object string
	 */
	@Override
	public String toJSON() {		
		return Util.gson.toJson(this);
	}

	/**
	 * convert from Json object string to java data object with gson
	 * @param val argument
	 */
	@Override
	public void fromJSON(String val) throws InvalidException  {
		MatchCriteria h = null;
		try{
		    h = Util.gson.fromJson(val, MatchCriteria.class);
		}catch(JsonSyntaxException e){
			// Malformed JSON is reported as InvalidException -13.
			throw new InvalidException(-13);
		}	
		// Every field is replaced from the parsed copy, and a field the JSON omits becomes null.
		// The lists are taken over by reference.
		this.aaid = h.getAAIDList();
		this.vendorID = h.getVendorIDList();
		this.keyIDs = h.getKeyIDList();
		this.userVerification = h.getUserVerification();
		this.keyProtection = h.getKeyProtection();
		this.matcherProtection = h.getMatcherProtection();
		this.attachmentHint = h.getAttachmentHint();
		this.tcDisplay = h.getTcDisplay();
		this.authenticationAlgorithms = h.getAuthenticationAlgorithmList();
		this.assertionSchemes = h.getAssertionSchemeList();
		this.attestationTypes = h.getAttestationTypeList();
		this.authenticatorVersion = h.getAuthenticatorVersion();
		this.exts = h.getExtensions();
	}
}
