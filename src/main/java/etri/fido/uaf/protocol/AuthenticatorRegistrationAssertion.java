package etri.fido.uaf.protocol;

import etri.fido.uaf.auth.assertion.RegAssertion;
import etri.fido.uaf.auth.assertion.RegAssertionDecoder;
import etri.fido.uaf.auth.common.AuthException;
import etri.fido.uaf.auth.crypto.SignatureVerifier;
import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import etri.fido.uaf.metadata.MetadataStatement;
import etri.fido.uaf.metadata.Registry;
import etri.fido.uaf.util.Base64URLHelper;
import etri.fido.uaf.util.ETRICertPathValidator;
import etri.fido.uaf.util.ObjectCheck;
import etri.fido.uaf.util.Util;

/**
 * UAF Protocol 에서 regResonse의 assertions으로 들어가는 Class이다.
 * <br>
 * Manages assertionScheme, assertion, tcDisplayPNGCharacteristics, and extensions
 * <p>
 * Parses the TLV assertion and verifies it.
 */
public class AuthenticatorRegistrationAssertion implements UAFObject
{
	/**
	 * Must equal "UAFV1TLV"; validate() rejects anything else.
	 */
	private String assertionScheme;	// must be UAFV1TLV
	/**
	 * Base64URL text of the TLV. parseTLV() decodes it into regAssertion, which every getter below
	 * reads from.
	 */
	private String assertion;		// actual regAssertion object encoded in TLV and Base64 URL
	private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;

	private Extension[] exts;

	/**
	 * Transient, so Gson leaves it out of toJSON() and fromJSON(). It stays null until parseTLV()
	 * succeeds.
	 */
	private transient RegAssertion regAssertion;

	/**
	 *RegAssertion을 decoding 하고 publicKey, attestationCert, finalChalleng 등을 추출하는 메소드이다.
	 */
	public boolean parseTLV()
	{
		// Must run before verify() or any getter backed by regAssertion. Any decode failure gives
		// false rather than an exception. regAssertion then keeps its earlier value.
		try
		{
			byte[] tlv = Base64URLHelper.decode(assertion);
			RegAssertionDecoder decoder = new RegAssertionDecoder();
			regAssertion = decoder.decode(tlv);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The server's final challenge hash. It is never read from JSON, so setFCHHash() must be
	 * called before verify().
	 */
	private transient byte[] fchHash;
	private final int assertionMaxSize = 4096;
	/**
	 * Registration counters above this value are rejected; a counter equal to it passes.
	 */
	private final int highRegCounter = 100000;

	/**
	 * Compares two final challenge hashes, byte by byte.
	 */
	private boolean checkFCHash(byte[] h1, byte[] h2) {
		// Both arrays must be non-null. Checking the length first means the loop only runs on
		// equal-sized hashes.
		if(h1.length != h2.length) {
			return false;
		}
		
		for(int i = 0; i < h1.length; i++) {
			if(h1[i] != h2[i]) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Verifies the AuthenticatorRegistrationAssertion contained in a UAF Message
	 * @param ms
	 * @param pathValidationOn
	 * @return
	 * @throws UAFException
	 */
	public boolean verify(MetadataStatement ms, boolean pathValidationOn) throws UAFException
	{
		// Calling getAAID() first means verify() fails at once if parseTLV() was never run. Every
		// check after this throws a UAFException rather than returning false. Only a mismatched
		// AAID uses code 1480; the rest use 1496.
		String aaid = getAAID();
		//Check assertionScheme in UAF message is same as the assertionScheme in MetadataStatement
		if (!assertionScheme.equals(ms.getAssertionScheme()))
			throw new UAFException(1496, "AssertionScheme is different");

		//Check AAID is same in UAF message and MetadataStatement
		if (!aaid.equals(ms.getAaid()))
			throw new UAFException(1480, "No MetadataStatement found");

		// the final challenge Hash in the assertion structure MUST match the challenge hash
		// set by the server
		if (!checkFCHash(regAssertion.getFinalChallenge(), fchHash))
			throw new UAFException(1496, "FinalChallenge mismatched");

		// The authenticatorVersion should be bigger than or equal to the authenticatorVersion in the MetadataStatement
		if(regAssertion.getAuthenticatorVersion().shortValue() < ms.getAuthenticatorVersion())
			throw new UAFException(1496, "Authenticator version too low");

		// Reject unusually high registration counters
		if(regAssertion.getRegCounter().intValue() > highRegCounter)
			throw new UAFException(1496,
					"Registration Counter too high");

		if(pathValidationOn) {
			// Certificate path validation applies only with pathValidationOn and basic full
			// attestation. Every other attestation type goes straight to the signature check.
			if(this.getAttestationType() == Registry.Tag_Attestation_Basic_Full) {	// basic full attestation
				String[] attCertRoot = ms.getAttestationRootCertificates();
				byte[][] attCertChain = regAssertion.getCertificates();
				
				if(!verifyCertChain(attCertChain, attCertRoot)) {
					throw new UAFException(1496, "Certificate path validation failed");
				}
			}
		}
		
		// The signature is checked last, after all the cheaper field comparisons have passed.
		if(!verifySignature()) {
			throw new UAFException(1496, "Signature verification failed");
		}

		return true;
	}

	/**
	 * Verifies the attestation certificate chain against the root certificates.
	 * @param attCertChain
	 * @param attCertRoot
	 * @return
	 * @throws UAFException
	 */
	public boolean verifyCertChain(byte[][] attCertChain, String[] attCertRoot) throws UAFException {
		ETRICertPathValidator certPathValid = new ETRICertPathValidator();

		try {
			// A false result is passed back unchanged. verify() turns it into an exception.
			return certPathValid.validate(attCertRoot, attCertChain); 
		} catch (AuthException e) {
			// Maps library failures onto the same 1496 error as a failed path.
			throw new UAFException(1496, "Certificate path validation failed");
		}
	}
	
	/**
	 * Verifies the signature on the RegAssertion
	 * @return
	 * @throws UAFException
	 */
	public boolean verifySignature() throws UAFException {
		boolean verified = false;
		
		try {
			// A false result is returned as is. Only an AuthException becomes a UAFException.
			verified = SignatureVerifier.verifySignature(regAssertion);
		} catch (AuthException e) {
			throw new UAFException(1496, "Signature verification failed");
		}
		
		return verified;
	}

	/**
	 * check the validity of the fields
	 */
	public void validate() throws InvalidException
	{
		// Checks only the JSON string fields, not the decoded assertion. Null is checked before
		// empty, and empty before size.
		ObjectCheck oc = new ObjectCheck(getClass().getName());

		oc.setObject(assertionScheme);
		oc.nullCheck();
		oc.emptyCheck();
		oc.strMatchCheck("UAFV1TLV");

		oc.setObject(assertion);
		oc.nullCheck();
		oc.emptyCheck();
		// The assertion may be at most 4096 long.
		oc.bufferMaxCheck(assertionMaxSize);
	}

	public String getAssertionScheme() {
		return assertionScheme;
	}

	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}

	public String getAssertion() {
		return assertion;
	}

	public void setAssertion(String assertion) {
		this.assertion = assertion;
	}

	public DisplayPNGCharacteristicsDescriptor[] getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}

	/**
	 * TCDisplayPNGCharacteristicsDesriptor 를 JSON 형식으로 만들어주는 메소드이다.
	 */
	public String getTcDisplayPNGJSON() {
		// Returns null when no descriptors are present.
		String pngJSON = null;
		if(tcDisplayPNGCharacteristics != null) {
			DisplayPNGCharacteristicsDescriptors png = new DisplayPNGCharacteristicsDescriptors();
			png.setDisplayPNGCharacteristicsDescriptors(tcDisplayPNGCharacteristics);
			pngJSON = png.toJSON();
		}

		return pngJSON;
	}

	public void setTcDisplayPNGCharacteristics(
			DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}

	public String getAAID() {
		// Decodes the AAID bytes with the platform default charset.
		return new String(regAssertion.getAAID());
	}

	public String getAuthenticatorVersion() {
		return String.valueOf(regAssertion.getAuthenticatorVersion());
	}

	public String getKeyID() {
		return Base64URLHelper.encodeToString(regAssertion.getKeyId());
	}

	public short getAttestationType() {
		return regAssertion.getAttestationType();
	}

	public int getSignCounter() {
		return regAssertion.getSignCounter();
	}

	public int getRegCounter() {
		return regAssertion.getRegCounter();
	}

	public short getPublicKeyAlgAndEncoding() {
		return regAssertion.getPublicKeyAlgAndEncoding();
	}

	public short getSignatureAlgAndEncoding() {
		return regAssertion.getSignatureAlgAndEncoding();
	}

	public String getPublicKey() {
		return Base64URLHelper.encodeToString(regAssertion.getPublicKey());
	}

	public String getAttestationCertificateChain() {
		byte[][] attCerts = regAssertion.getCertificates();
		// Returns null when the assertion carries no certificates.
		String encoded = null;
		if(attCerts != null) {
			AttestationCertificateChain attCertsChain = new AttestationCertificateChain(attCerts);
			encoded = attCertsChain.toJSON();
		}

		return encoded;
	}

	public byte[][] getAttCerts() {
		return regAssertion.getCertificates();
	}

	public Extension[] getExtensions() {
		return exts;
	}
	
	public void setExtensions(Extension[] exts) {
		this.exts = exts;
	}

	public void setFCHHash(byte[] fchHash) {
		this.fchHash = fchHash;
	}

	@Override
	/**
	 * serialize the object as JSON  
	 */
	public String toJSON() {
		return Util.gson.toJson (this);
	}

	/**
	 * deserialize the JSON into object
	 * @param val
	 * @throws InvalidException
	 */
	public void fromJSON (String val) throws InvalidException {
		// Copies only the four JSON fields. Call parseTLV() and setFCHHash() again afterwards
		// before verify().
		AuthenticatorRegistrationAssertion r = Util.gson.fromJson(val, this.getClass());
		this.assertionScheme = r.getAssertionScheme();
		this.assertion = r.getAssertion();
		this.tcDisplayPNGCharacteristics = r.getTcDisplayPNGCharacteristics();
		this.exts = r.getExtensions();
	}
}
