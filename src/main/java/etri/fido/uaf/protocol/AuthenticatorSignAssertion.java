package etri.fido.uaf.protocol;

import etri.fido.uaf.auth.assertion.AuthAssertion;
import etri.fido.uaf.auth.assertion.AuthAssertionDecoder;
import etri.fido.uaf.auth.common.AuthException;
import etri.fido.uaf.auth.crypto.SignatureVerifier;
import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.metadata.MetadataStatement;
import etri.fido.uaf.util.Base64URLHelper;
import etri.fido.uaf.util.ObjectCheck;
import etri.fido.uaf.util.Util;

/**
 * UAF Protocol 에서 AuthenticatorSignAssertion에 대응되는 Class이다.
 * Manages assertionScheme, and assertion 
 * Parses the TLV assertion of AuthenticatorSignAssertion into AuthAssertion object
 */
public class AuthenticatorSignAssertion implements UAFObject
{
	/**
	 * Transient fields are not part of the JSON. They are filled by parseTLV() and the setters
	 * below.
	 */
	private transient AuthAssertion authAssertion;
	private String assertionScheme;// AssertionSchemeUAFV1TLV
	private String assertion;// base64urlencoded UAF TLV Authentication assertion
	private Extension[] exts;	

	private final int assertionMaxSize = 4096;
	private final String assertionSchemeName = "UAFV1TLV";

	// filled out of band - not typically in auth message
	private transient byte[] fchHash = null;
	/**
	 * Cached transaction content hashes. verify() needs these only for authentication mode 2.
	 */
	private transient byte[][] cachedTRHashList = null;

	// Authenticator public key obtained from cache during Authenticator Registration
	private transient byte[] publicKey;
	/**
	 * The key's format and signature algorithm are supplied by the caller. They are not taken from
	 * the assertion.
	 */
	private transient short publicKeyFormat;
	private transient short signAlgorithm;

	public Extension[] getExtensions() {
		return exts;
	}

	public void setExtensions(Extension[] exts) {
		this.exts = exts;
	}

	/**
	 * serialize the object as JSON
	 */
	public String toJSON() {
		return Util.gson.toJson (this);
	}

	/**
	 * parse the JSON into object
	 */
	public void fromJSON (String val) throws InvalidException {
		AuthenticatorSignAssertion r = Util.gson.fromJson(val, this.getClass());
		this.assertionScheme = r.getAssertionScheme();
		this.assertion = r.getAssertion();
		this.exts = r.getExtensions();
	}

	/**
	 * check the validity of the fields
	 */
	public void validate() throws InvalidException
	{
		// Null is checked before empty, and empty before size. The scheme must be exactly
		// "UAFV1TLV".
		ObjectCheck oc = new ObjectCheck(getClass().getName());

		oc.setObject(assertionScheme);
		oc.nullCheck();
		oc.emptyCheck();
		oc.strMatchCheck(assertionSchemeName);

		oc.setObject(assertion);
		oc.nullCheck();
		oc.emptyCheck();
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

	public void setFCHHash(byte[] fchHash) {
		this.fchHash = fchHash;
	}

	public void setTRHash(byte[][] trHashList) {
		this.cachedTRHashList = trHashList;
	}

	/** 
	 * Sets the Base64URL encoded public key stored during Authenticator Registration
	 * @param publicKey
	 */
	public void setPublicKey(String publicKey) {
		// The key is stored decoded. The argument must be Base64URL text.
		this.publicKey = Base64URLHelper.decode(publicKey);
	}

	public void setPublicKeyFormat(short publicKeyFormat) {
		this.publicKeyFormat = publicKeyFormat;
	}

	public void setSignAlgorithm(short signAlgorithm) {
		this.signAlgorithm = signAlgorithm;
	}

	public String getAAID() {
		return new String(this.authAssertion.getAAID());
	}

	public String getKeyID() {
		return Base64URLHelper.encodeToString(authAssertion.getKeyId());
	}

	public String getAuthenticatorVersion() {
		return String.valueOf(authAssertion.getAuthenticatorVersion());
	}

	public int getSignCounter() {
		return authAssertion.getSignCounter();
	}

	public short getSignatureAlgAndEncoding() {
		return authAssertion.getSignatureAlgAndEncoding();
	}

	private boolean checkTRHash(byte[][] h1, byte[] h2) {
		// Returns true on the first cached hash that matches. An empty list always gives false,
		// and a null list throws.
		for(int i = 0; i < h1.length; i++) {
			if(checkHash(h1[i], h2)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Compares two hashes, byte by byte.
	 * @return
	 */
	private boolean checkHash(byte[] h1, byte[] h2) {
		// Both arrays must be non-null.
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
	 * Decodes the Base64URL encoded TLV assertion received from a client 
	 * @return
	 */
	public boolean parseTLV()
	{
		// Must succeed before verify() or the getters are used. Any failure yields false, and
		// authAssertion keeps its earlier value.
		try
		{
			byte[] tlv = Base64URLHelper.decode(assertion);
			AuthAssertionDecoder decoder = new AuthAssertionDecoder();
			authAssertion = decoder.decode(tlv);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Verifies the AuthenticatorSignAssertion contained in a UAF Message
	 * @param ms
	 * @return
	 * @throws UAFException
	 */
	public boolean verify(MetadataStatement ms) throws UAFException
	{
		// Requires a parsed assertion, plus fchHash and the public key fields set beforehand.
		String aaid = getAAID();
		//Check assertionScheme in UAF message is same as the assertionScheme in MetadataStatement
		if (!assertionScheme.equals(ms.getAssertionScheme()))
			throw new UAFException(1496, "AssertionScheme is different");

		//Check AAID is same in UAF message and MetadataStatement
		if (!aaid.equals(ms.getAaid()))
			throw new UAFException(1480, "No MetadataStatement found");

		// the final challenge Hash in the assertion structure MUST match the challenge hash
		// set by the server
		if (!checkHash(authAssertion.getFinalChallenge(), fchHash))
			throw new UAFException(1496, "FinalChallenge mismatched");

		// The authenticatorVersion should be bigger than or equal to the authenticatorVersion in the MetadataStatement
		if(ms.getAuthenticatorVersion() > authAssertion.getAuthenticatorVersion().shortValue())
			throw new UAFException(1496, "Authenticator version too low");

		// authentication mode 2: transaction content was shown, so its hash must be one of the cached ones
		if(authAssertion.getAuthenticationMode() == 2)
		{
			// Other authentication modes skip this check. In mode 2, setTRHash() must have been
			// called.
			byte[] trContentHash = authAssertion.getTrContentHash();
			if(!checkTRHash(cachedTRHashList, trContentHash)) {
				throw new UAFException(1496, "Transaction verification failed");
			}
		}

		try {
			
			// Verifies with the public key stored at registration, not with a key from the
			// assertion.
			if(!SignatureVerifier.verifySignature(authAssertion, publicKey, publicKeyFormat, signAlgorithm))
				throw new UAFException(1496, "Signature verification failed");
		} catch (AuthException e) {
			throw new UAFException(1496, "Signature verification failed");
		}

		return true;

	}
}
