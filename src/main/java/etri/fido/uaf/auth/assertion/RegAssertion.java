/*
 * Holds the fields of a registration assertion and serialises them as nested tag-length-value
 * bytes, each element being a 2-byte tag, a 2-byte length and its value. Callers fill the fields
 * through the setters, pick the attestation form with setAttestationBasicFull, then call encode.
 * encode wraps the KRD block and one attestation block in an outer registration-assertion TLV. The
 * calcVSize methods work out sizes first, and the encoders fill buffers of exactly those sizes, so
 * the two sides must change together. Missing or malformed fields are reported as AuthException
 * before any buffer is allocated.
 */
package etri.fido.uaf.auth.assertion;

import etri.fido.uaf.auth.common.AuthException;
import etri.fido.uaf.metadata.Registry;
import etri.fido.uaf.util.FIDODebug;
import etri.fido.uaf.util.TLVHelper;

import java.util.Arrays;

public class RegAssertion {
	// KRD ( 15875 )
	private byte[] AAID;// V-Only ( 11787 )
	/**
	 * The numeric KRD fields are boxed so that null can mean not set; checkKRDFieldExistence
	 * rejects a null in any of them before sizing or encoding.
	 */
	private Short authenticatorVersion;// V-Only ( 11790 )
	private Byte authenticationMode; // ( 11790 )
	private Short signatureAlgAndEncoding; // ( 11790 )
	private Short publicKeyAlgAndEncoding; // ( 11790 )
	private byte[] finalChallenge;// V-Only ( 11786 )
	private byte[] keyId; // V-Only ( 11785 )
	private Integer signCounter; // Signature Counter int ( 11789 )
	private Integer regCounter; // Registration Counter int ( 11789 )
	private byte[] publicKey; // ( 11788 )

	// AttestationType - 15879 : Basic FULL ( Use Public key certificate ) , 15880 :
	// Basic Surrogate ( No use Public key certificate )
	private boolean attestationBasicFull; // Public key certificate가 포함되어 있느냐
	private byte[] signature; // ( 11782 )
	/**
	 * Each certificate becomes its own TLV after the signature in the Basic Full block; an empty
	 * array yields a block holding only the signature.
	 */
	private byte[][] certificates; // ( 11781 ) Public key certificates. V-Only
	/**
	 * Only stored and returned through getKRD and setKRD; the encoders rebuild the KRD from the
	 * individual fields and never read this array.
	 */
	private byte[] kRD; // KRD token

	public RegAssertion() {
	}

	/**
	 * Size of the whole encoded assertion including the outer 4-byte tag and length header, which
	 * equals the length of the array encode returns.
	 */
	public short calcTLVSize() throws AuthException {
		short size = 0;
		size = (short) (4 + calcVSize_RegAssertion());
		return size;
	}

	private short calcVSize_AttestationBasicFull() throws AuthException {
		if (signature == null)
			throw new AuthException("Signature가 없음");
		if (certificates == null)
			throw new AuthException("TLV가 Attestation Basic으로 인코딩되어 있는데 인증서가 없음");
		// Each element costs 4 header bytes plus its value; a 64-byte signature and one 500-byte
		// certificate give 68 + 504 = 572.
		int signatureSize = 4 + signature.length;
		int certificateSize = 0;
		for (int i = 0; i < certificates.length; i++) {
			certificateSize += 4;
			if (certificates[i] == null)
				throw new AuthException("인증서가 잘 못 디코딩됨");
			certificateSize += certificates[i].length;
		}
		// The int total is narrowed to short, so it must stay at or below 32767 to be read back as
		// the same positive length.
		return (short) (signatureSize + certificateSize);
	}

	private short calcVSize_AttestationBasicSurrogate() throws AuthException {
		if (signature == null)
			throw new AuthException("Signature가 설정되어 있지 않음");
		// A 64-byte signature gives 68, and the whole surrogate block then takes 72 bytes.
		int signatureSize = 4 + signature.length;
		return (short) signatureSize;
	}

	private short calcVSize_KRD() throws AuthException {
		try {
			// Runs first so that the length reads below, and the unboxing in encode_KRD, never
			// meet a null field.
			checkKRDFieldExistence();
		} catch (AuthException e) {
			throw e;
		}

		// The 28 covers the AAID TLV (4 + 9), the assertion-info TLV (4 + 7) and the
		// final-challenge header (4). The remaining terms are the key-ID header, the counters TLV
		// (4 + 8), the public-key header and the variable values. With a 32-byte challenge,
		// 32-byte key ID and 65-byte key: 28 + 32 + 4 + 32 + 12 + 4 + 65 = 177.
		return (short) (28 + finalChallenge.length + 2 + 2 + keyId.length + 2 + 2 + 4 + 4 + 2 + 2 + publicKey.length);
	}

	private short calcVSize_RegAssertion() throws AuthException {
		// Both children add their own 4-byte headers here, so the result is the value length of
		// the outer registration-assertion TLV.
		short krd_size = (short) (4 + calcVSize_KRD());
		short attestation_size = 0;
		if (attestationBasicFull)
			attestation_size = (short) (4 + calcVSize_AttestationBasicFull());
		else
			attestation_size = (short) (4 + calcVSize_AttestationBasicSurrogate());
		return (short) (krd_size + attestation_size);
	}

	/**
	 * The checks run in a fixed order, and the first failing one decides which message is reported
	 * when several fields are missing.
	 */
	private void checkKRDFieldExistence() throws AuthException {
		if (AAID == null || AAID.length != 9)
			throw new AuthException("AAID가 없거나 길이가 9가 아님");
		if (authenticatorVersion == null)
			throw new AuthException("AuthenticatorVersion 값이 없음");
		if (authenticationMode == null)
			throw new AuthException("AuthenticationMode 값이 없음");
		if (signatureAlgAndEncoding == null)
			throw new AuthException("SignatureAlgAndEncoding 값이 없음");
		if (publicKeyAlgAndEncoding == null)
			throw new AuthException("PublicKeyAlgAndEncoding 값이 없음");
		if (finalChallenge == null)
			throw new AuthException("FINAL_CHALLENGE가 없음");
		if (keyId == null)
			throw new AuthException("KeyID가 없음");
		if (signCounter == null)
			throw new AuthException("SignCounter가 없음");
		if (regCounter == null)
			throw new AuthException("RegCounter가 없음");
		if (publicKey == null)
			throw new AuthException("Public Key가 없음");
	}

	public byte[] encode() throws AuthException {
		// All validation happens in this call, before the buffer is allocated.
		short length = calcVSize_RegAssertion();
		byte[] buffer = new byte[4 + length];
		int pos = 0;
		TLVHelper.setTag(Registry.Tag_UAFV1_Reg_Assertion, buffer, pos);
		TLVHelper.setLength(length, buffer, pos + 2);
		pos += 4;

		// The KRD block goes first and the attestation block second, matching the order in which
		// calcVSize_RegAssertion summed them.
		byte[] krd = encode_KRD();
		TLVHelper.setValue(krd, buffer, pos);
		pos += krd.length;
		byte[] attestation = null;
		if (attestationBasicFull)
			attestation = encode_AttestationBasicFull();
		else
			attestation = encode_AttestationBasicSurrogate();
		TLVHelper.setValue(attestation, buffer, pos);
		pos += attestation.length;
		// Catches any drift between the size calculators and the encoders; a mismatch is reported
		// as AuthException instead of returning the buffer.
		if (pos != buffer.length)
			throw new AuthException("RegAssertion TLV 버퍼 크기와 모든 요소 인코딩 크기 합이 서로 다름");

		return buffer;
	}

	public byte[] encode_AttestationBasicFull() throws AuthException {

		// Also checks that the signature and every certificate entry are present, so a null entry
		// is rejected here rather than during the copy below.
		short length = calcVSize_AttestationBasicFull();
		byte[] buffer = new byte[4 + length];
		int pos = 0;

		pos = 0;
		TLVHelper.setTag(Registry.Tag_Attestation_Basic_Full, buffer, pos);
		TLVHelper.setLength(length, buffer, pos + 2);
		pos += 4;

		// Signature ( 11782 )
		TLVHelper.setTag(Registry.Tag_Signature, buffer, pos);
		// Inner lengths are narrowed to short in the same way as the outer one.
		TLVHelper.setLength((short) signature.length, buffer, pos + 2);
		TLVHelper.setValue(signature, buffer, pos + 4);
		pos += 4 + signature.length;

		// Certificate ( 11781 )
		for (int i = 0; i < certificates.length; i++) {
			TLVHelper.setTag(Registry.Tag_Attestation_Cert, buffer, pos);
			TLVHelper.setLength((short) certificates[i].length, buffer, pos + 2);
			TLVHelper.setValue(certificates[i], buffer, pos + 4);
			pos += 4 + certificates[i].length;
		}
		return buffer;
	}

	public byte[] encode_AttestationBasicSurrogate() throws AuthException {
		short length = calcVSize_AttestationBasicSurrogate();
		byte[] buffer = new byte[4 + length];
		int pos = 0;
		// Only a signature TLV follows the header, so the block is 4 + 4 + signature.length bytes
		// long.
		TLVHelper.setTag(Registry.Tag_Attestation_Basic_Surrogate, buffer, pos);
		TLVHelper.setLength(length, buffer, pos + 2);
		pos += 4;

		TLVHelper.setTag(Registry.Tag_Signature, buffer, pos);
		TLVHelper.setLength((short) signature.length, buffer, pos + 2);
		TLVHelper.setValue(signature, buffer, pos + 4);

		return buffer;
	}

	public byte[] encode_KRD() throws AuthException {
		short length = calcVSize_KRD();
		byte[] buffer = new byte[4 + length];
		int pos = 0;

		pos = 0;
		TLVHelper.setTag(Registry.Tag_UAFV1_KRD, buffer, pos);
		TLVHelper.setLength(length, buffer, pos + 2);
		pos += 4;

		// AAID
		TLVHelper.setTag(Registry.Tag_AAID, buffer, pos);
		TLVHelper.setLength((short) AAID.length, buffer, pos + 2);
		TLVHelper.setValue(AAID, buffer, pos + 4);
		pos += 4 + AAID.length;

		// AuthenticatorVersion, AuthenticationMode, SignatureAlgAndEncode,
		// PublicKeyAndEncode
		TLVHelper.setTag(Registry.Tag_Assertion_Info, buffer, pos);
		// Assertion info is a fixed 7-byte value: version (2), mode (1), signature algorithm (2)
		// and public-key algorithm (2). That gives the offsets 4, 6, 7 and 9 and the step of 11.
		TLVHelper.setLength((short) 7, buffer, pos + 2);
		TLVHelper.setShortValue(authenticatorVersion, buffer, pos + 4);
		buffer[pos + 6] = authenticationMode;
		TLVHelper.setShortValue(signatureAlgAndEncoding, buffer, pos + 7);
		TLVHelper.setShortValue(publicKeyAlgAndEncoding, buffer, pos + 9);
		pos += 11;

		// FINAL_CHALLENGE
		TLVHelper.setTag(Registry.Tag_Final_Challenge, buffer, pos);
		TLVHelper.setLength((short) finalChallenge.length, buffer, pos + 2);
		TLVHelper.setValue(finalChallenge, buffer, pos + 4);
		pos += 4 + finalChallenge.length;

		// KeyID
		TLVHelper.setTag(Registry.Tag_KeyId, buffer, pos);
		TLVHelper.setLength((short) keyId.length, buffer, pos + 2);
		TLVHelper.setValue(keyId, buffer, pos + 4);
		pos += 4 + keyId.length;

		// Counters
		TLVHelper.setTag(Registry.Tag_Counters, buffer, pos);
		// Two 4-byte counters, sign counter first and registration counter second, so the value is
		// 8 bytes and pos moves by 12.
		TLVHelper.setLength((short) 8, buffer, pos + 2);
		TLVHelper.setIntValue(signCounter, buffer, pos + 4);
		TLVHelper.setIntValue(regCounter, buffer, pos + 8);
		pos += 12;

		// PublicKey
		TLVHelper.setTag(Registry.Tag_Pub_Key, buffer, pos);
		TLVHelper.setLength((short) publicKey.length, buffer, pos + 2);
		// Last element, so pos is not advanced; the buffer ends exactly here when calcVSize_KRD
		// matches the layout.
		TLVHelper.setValue(publicKey, buffer, pos + 4);

		return buffer;
	}

	/**
	 * Compares field by field through FIDODebug.equal and stops at the first difference; a null
	 * argument gives false, and kRD takes no part in the comparison.
	 */
	public boolean equal(RegAssertion compare) {
		if (compare == null) {
			return false;
		}
		if (!FIDODebug.equal(AAID, compare.getAAID()))
			return false;
		if (!FIDODebug.equal(authenticatorVersion, compare.getAuthenticatorVersion()))
			return false;
		if (!FIDODebug.equal(authenticationMode, compare.getAuthenticationMode()))
			return false;
		if (!FIDODebug.equal(signatureAlgAndEncoding, compare.getSignatureAlgAndEncoding()))
			return false;
		if (!FIDODebug.equal(publicKeyAlgAndEncoding, compare.getPublicKeyAlgAndEncoding()))
			return false;
		if (!FIDODebug.equal(finalChallenge, compare.getFinalChallenge()))
			return false;
		if (!FIDODebug.equal(keyId, compare.getKeyId()))
			return false;
		if (!FIDODebug.equal(signCounter, compare.getSignCounter()))
			return false;
		if (!FIDODebug.equal(regCounter, compare.getRegCounter()))
			return false;
		if (!FIDODebug.equal(publicKey, compare.getPublicKey()))
			return false;
		if (isAttestationBasicFull() != compare.isAttestationBasicFull())
			return false;
		if (!FIDODebug.equal(signature, compare.getSignature()))
			return false;
		if (!FIDODebug.equal(certificates, compare.getCertificates()))
			return false;

		return true;
	}

	public byte[] getAAID() {
		return AAID;
	}

	/**
	 * Maps the flag to the tag constant that heads the attestation block encode would write.
	 */
	public short getAttestationType() {
		if (isAttestationBasicFull())
			return Registry.Tag_Attestation_Basic_Full;
		else
			return Registry.Tag_Attestation_Basic_Surrogate;
	}

	public Byte getAuthenticationMode() {
		return authenticationMode;
	}

	public Short getAuthenticatorVersion() {
		return authenticatorVersion;
	}

	public byte[][] getCertificates() {
		return certificates;
	}

	public byte[] getFinalChallenge() {
		return finalChallenge;
	}

	public byte[] getKeyId() {
		return keyId;
	}

	public byte[] getKRD() {
		return kRD;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public Short getPublicKeyAlgAndEncoding() {
		return publicKeyAlgAndEncoding;
	}

	public Integer getRegCounter() {
		return regCounter;
	}

	public byte[] getSignature() {
		return signature;
	}

	public Short getSignatureAlgAndEncoding() {
		return signatureAlgAndEncoding;
	}

	public Integer getSignCounter() {
		return signCounter;
	}

	public boolean isAttestationBasicFull() {
		return attestationBasicFull;
	}

	public void setAAID(byte[] aAID) {
		AAID = aAID;
	}

	public void setAttestationBasicFull(boolean attestationBasicFull) {
		this.attestationBasicFull = attestationBasicFull;
	}

	public void setAuthenticationMode(Byte authenticationMode) {
		this.authenticationMode = authenticationMode;
	}

	public void setAuthenticatorVersion(Short authenticatorVersion) {
		this.authenticatorVersion = authenticatorVersion;
	}

	public void setCertificates(byte[][] certificates) {
		this.certificates = certificates;
	}

	public void setFinalChallenge(byte[] finalChallenge) {
		this.finalChallenge = finalChallenge;
	}

	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}

	/**
	 * Package-private, so only code in this package can attach the raw KRD bytes.
	 */
	void setKRD(byte[] kRD) {
		this.kRD = kRD;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public void setPublicKeyAlgAndEncoding(Short publicKeyAlgAndEncoding) {
		this.publicKeyAlgAndEncoding = publicKeyAlgAndEncoding;
	}

	public void setRegCounter(Integer regCounter) {
		this.regCounter = regCounter;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public void setSignatureAlgAndEncoding(Short signatureAlgAndEncoding) {
		this.signatureAlgAndEncoding = signatureAlgAndEncoding;
	}

	public void setSignCounter(Integer signCounter) {
		this.signCounter = signCounter;
	}

	@Override
	public String toString() {
		// Arrays.toString on the two-dimensional certificates array prints each inner array by
		// identity, not by content.
		return "RegAssertion [AAID=" + Arrays.toString(AAID) + ", authenticatorVersion=" + authenticatorVersion
				+ ", authenticationMode=" + authenticationMode + ", signatureAlgAndEncoding=" + signatureAlgAndEncoding
				+ ", publickKeyAlgAndEncoding=" + publicKeyAlgAndEncoding + ", finalChallenge="
				+ Arrays.toString(finalChallenge) + ", keyId=" + Arrays.toString(keyId) + ", signCounter=" + signCounter
				+ ", regCounter=" + regCounter + ", publicKey=" + Arrays.toString(publicKey)
				+ ", attestationBasicFull=" + attestationBasicFull + ", signature=" + Arrays.toString(signature)
				+ ", certificates=" + Arrays.toString(certificates) + ", kRD=" + Arrays.toString(kRD) + "]";
	}

}
