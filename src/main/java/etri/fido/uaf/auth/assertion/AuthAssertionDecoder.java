/*
 * Parses a UAF authentication assertion from a flat TLV byte array into an AuthAssertion,
 * rejecting malformed or incomplete input with AuthException. The public decode checks the outer
 * tag, then walks its children through the private decode dispatcher. That dispatcher recurses
 * into the signed-data block and hands each leaf tag to a dedicated decoder. The decoders share
 * tagTable to reject duplicates and, after parsing, to confirm that every required element
 * appeared. Each element is a 2-byte tag, a 2-byte length and the value, so sizes returned upward
 * always include the 4-byte header.
 */
package etri.fido.uaf.auth.assertion;

import etri.fido.uaf.auth.common.AuthException;
import etri.fido.uaf.auth.common.Tags;
import etri.fido.uaf.metadata.Registry;
import etri.fido.uaf.util.TLVHelper;

import java.util.Hashtable;

public class AuthAssertionDecoder {
	/**
	 * Per-call record of which known tags have been decoded; it is rebuilt by initTagTable at the
	 * start of each public decode, so concurrent decode calls on one instance share and overwrite
	 * it.
	 */
	private Hashtable<Short, Boolean> tagTable;
	/**
	 * Decodes the single element at pos and returns its total size (header plus value) so the
	 * caller can advance; pTag is the enclosing tag, used by the leaf decoders to enforce where
	 * each element may appear.
	 */
	private int decode(AuthAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException{
		int size = 0;
		
		// Bounds are checked before any header read, so the getters below never read past the
		// buffer even for a truncated or lying length field.
		checkBounds(tlv, pos);
		short tag = TLVHelper.getTag(tlv, pos);
		// Composite tags hold nested TLVs; only signed data is descended into, while other
		// composites are skipped whole.
		if(Tags.isCompositeTag(tag) == true){
			short length = 0;
			switch(tag){
			case Registry.Tag_UAFV1_Signed_Data:
				size = this.decodeSigned_Data(assertion, tlv, pos, pTag);
				break;
			case Registry.Tag_Non_Critical_Extension:
				// extension is skipped without being interpreted
				length = TLVHelper.getLength(tlv, pos + 2);
				size = 4 + length;
				break;
			case Registry.Tag_Critical_Extension:
				throw new AuthException("unknown Critical Extension");
			// An unrecognised composite is skipped like an unknown leaf, unless its tag is marked
			// critical.
			default:
				length = TLVHelper.getLength(tlv, pos + 2);
				size = decodeUnknownTag(tag, length);
				break;
			}
		}else{
			switch(tag){
			case Registry.Tag_AAID:
				size = decodeAAID(assertion, tlv, pos, pTag);
				break;
			case Registry.Tag_Assertion_Info:
				size = decodeAssertion_Info(assertion, tlv, pos, pTag);
				break;
			case Registry.Tag_Authenticator_Nonce:
				size = decodeAuthnr_Nonce(assertion, tlv, pos, pTag);
				break;
			case Registry.Tag_Final_Challenge:
				size = decodeFinal_Challenge(assertion, tlv, pos, pTag);
				break;
			case Registry.Tag_KeyId:
				size = decodeKeyId(assertion, tlv, pos, pTag);
				break;
			case Registry.Tag_Transaction_Content_Hash:
				size = decodeTR_Content_Hash(assertion, tlv, pos, pTag);
				break;
			case Registry.Tag_Counters:
				size = decodeCounters(assertion, tlv, pos, pTag);
				break;
			case Registry.Tag_Signature:
				size = decodeSignature(assertion, tlv, pos, pTag);
				break;
			// Unrecognised leaf tags are skipped by length; decodeUnknownTag throws instead when
			// the tag is critical.
			default:
				short length = TLVHelper.getLength(tlv, pos + 2);
				size = decodeUnknownTag(tag, length);
				break;
			}
		}
		return size;
	}
	/**
	 * Entry point: the buffer must start with the auth-assertion tag, whose length bounds the
	 * child loop that follows.
	 */
	public AuthAssertion decode(byte[] tlv) throws AuthException{
		AuthAssertion assertion = new AuthAssertion();
		checkBounds(tlv, 0);
		short tag = TLVHelper.getTag(tlv, 0);
		if(tag != Registry.Tag_UAFV1_Auth_Assertion)
			throw new AuthException("첫번째 태그가 Tag_UAFV1_Auth_Assertion이 아님");
		// Resetting here is required because the leaf decoders compare tagTable.get(...) == true,
		// which unboxes and would throw NullPointerException if a key were missing.
		initTagTable();
		int length = TLVHelper.getLength(tlv, 2);
		int totalSize = 0, sSize = 0;
		int sPos = 4;
		// Children start right after the 4-byte outer header; for example, with outer length 20,
		// children of sizes 12 and 8 give totals 12 then 20 and the loop stops.
		do{
			sSize = decode(assertion, tlv, sPos, Registry.Tag_UAFV1_Auth_Assertion);
			totalSize += sSize;
			sPos += sSize;
		}while(totalSize < length);
		// A child may run past the parent's declared length because checkBounds only checks
		// against the whole buffer; for example, length 20 with children of 12 and 12 gives 24 and
		// is rejected here.
		if(totalSize != length)
			throw new AuthException("Tag_UAFV1_Auth_Assertion의 길이와 실제 디코딩한 크기가 서로 다름");
		try{
			verifyTagTable();
		}catch(AuthException e){
			throw e;
		}
		// mode 1 must not carry a transaction content hash, mode 2 must carry one
		if(assertion.getAuthenticationMode() == 1 && 
				assertion.getTrContentHash() != null)
			throw new AuthException("AuthenticationMode와 trContentHash가 부합되지 않음");
		if(assertion.getAuthenticationMode() == 2 &&
				assertion.getTrContentHash() == null)
			throw new AuthException("AuthenticationMode와 trContentHash가 부합되지 않음");
		return assertion;
	}
	
	/**
	 * Accepts an AAID only once, only inside signed data, and only with a value of exactly 9
	 * bytes.
	 */
	private int decodeAAID(AuthAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException{
		if(tagTable.get(Registry.Tag_AAID) == true)
			throw new AuthException("TLV에 Tag_AAID 태그가 중복됨");
		if(pTag != Registry.Tag_UAFV1_Signed_Data)
			throw new AuthException("Tag_AAID 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		int length = TLVHelper.getLength(tlv, pos + 2);
		if(length != 9)
			throw new AuthException("Tag_AAID의 길이가 9가 아님");
		byte[] value = TLVHelper.getValue(tlv, pos + 4, length);
		assertion.setAAID(value);
		tagTable.put(Registry.Tag_AAID, true);
		return 4 + length;
	}

	private int decodeAssertion_Info(AuthAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException{
		if(tagTable.get(Registry.Tag_Assertion_Info) == true)
			throw new AuthException("TLV에 Tag_Assertion_Info 태그가 중복됨");
		if(pTag != Registry.Tag_UAFV1_Signed_Data)
			throw new AuthException("Tag_Assertion_Info 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		int length = TLVHelper.getLength(tlv, pos + 2);
		if(length != 5)
			throw new AuthException("Tag_Assertion_Info의 길이가 5가 아님");
		// The 5-byte value is laid out as a 2-byte authenticator version at vPos, a 1-byte
		// authentication mode at vPos+2 and a 2-byte signature algorithm and encoding at vPos+3.
		int vPos = pos + 4;
		assertion.setAuthenticatorVersion(TLVHelper.getShortValue(tlv, vPos));
		assertion.setAuthenticationMode(tlv[vPos + 2]);
		assertion.setSignatureAlgAndEncoding(TLVHelper.getShortValue(tlv, vPos + 3));
		tagTable.put(Registry.Tag_Assertion_Info, true);
		return 4 + length;
	}

	/**
	 * Unlike the AAID, the nonce has no fixed length, so any length that passed checkBounds is
	 * accepted.
	 */
	private int decodeAuthnr_Nonce(AuthAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException{
		if(tagTable.get(Registry.Tag_Authenticator_Nonce) == true)
			throw new AuthException("TLV에 Tag_Authenticator_Nonce 태그가 중복됨");
		if(pTag != Registry.Tag_UAFV1_Signed_Data)
			throw new AuthException("Tag_Authenticator_Nonce 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		int length = TLVHelper.getLength(tlv, pos + 2);
		byte[] value = TLVHelper.getValue(tlv, pos + 4, length);
		assertion.setAuthnrNonce(value);
		tagTable.put(Registry.Tag_Authenticator_Nonce, true);
		return 4 + length;
	}

	private int decodeCounters(AuthAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException{
		if(tagTable.get(Registry.Tag_Counters) == true)
			throw new AuthException("TLV에 Tag_Counters 태그가 중복됨");
		if(pTag != Registry.Tag_UAFV1_Signed_Data)
			throw new AuthException("Tag_Counters 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		int length = TLVHelper.getLength(tlv, pos + 2);
		if(length != 4)
			throw new AuthException("Tag_Counters의 길이가 4가 아님");
		// The 4-byte value is read as a single int sign counter.
		assertion.setSignCounter(TLVHelper.getIntValue(tlv, pos + 4));
		tagTable.put(Registry.Tag_Counters, true);
		return 4 + length;
	}
	
	private int decodeFinal_Challenge(AuthAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException{
		if(tagTable.get(Registry.Tag_Final_Challenge) == true)
			throw new AuthException("TLV에 Tag_Final_Challenge 태그가 중복됨");
		if(pTag != Registry.Tag_UAFV1_Signed_Data)
			throw new AuthException("Tag_Final_Challenge 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		int length = TLVHelper.getLength(tlv, pos + 2);
		byte[] value = TLVHelper.getValue(tlv, pos + 4, length);
		assertion.setFinalChallenge(value);
		tagTable.put(Registry.Tag_Final_Challenge, true);
		return 4 + length;
	}

	private int decodeKeyId(AuthAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException{
		if(tagTable.get(Registry.Tag_KeyId) == true)
			throw new AuthException("TLV에 Tag_KeyId 태그가 중복됨");
		if(pTag != Registry.Tag_UAFV1_Signed_Data)
			throw new AuthException("Tag_KeyId 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		int length = TLVHelper.getLength(tlv, pos + 2);
		byte[] value = TLVHelper.getValue(tlv, pos + 4, length);
		assertion.setKeyId(value);
		tagTable.put(Registry.Tag_KeyId, true);
		return 4 + length;
	}

	/**
	 * The signature is the only leaf required to sit directly under the auth-assertion tag, beside
	 * signed data rather than within it.
	 */
	private int decodeSignature(AuthAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException{
		if(tagTable.get(Registry.Tag_Signature) == true)
			throw new AuthException("TLV에 Tag_Signature 태그가 중복됨");
		if(pTag != Registry.Tag_UAFV1_Auth_Assertion)
			throw new AuthException("Tag_Signature 태그가 Tag_UAFV1_Auth_Assertion 밖에 위치하고 있음");
		int length = TLVHelper.getLength(tlv, pos + 2);
		byte[] value = TLVHelper.getValue(tlv, pos + 4, length);
		assertion.setSignature(value);
		tagTable.put(Registry.Tag_Signature, true);
		return 4 + length;
	}
	/**
	 * Recursively decodes the children of signed data with pTag set to signed data, so the leaf
	 * decoders accept them here and reject them at the outer level.
	 */
	private int decodeSigned_Data(AuthAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException{
		if(tagTable.get(Registry.Tag_UAFV1_Signed_Data) == true)
			throw new AuthException("TLV에 Tag_UAFV1_Signed_Data 태그가 중복됨");
		if(pTag != Registry.Tag_UAFV1_Auth_Assertion)
			throw new AuthException("Tag_UAFV1_Signed_Data 태그가 Tag_UAFV1_Auth_Assertion 밖에 위치하고 있음");
		int length = TLVHelper.getLength(tlv, pos + 2);
		int totalSize = 0, sSize = 0;
		int sPos = pos + 4;
		do{
			sSize = decode(assertion, tlv, sPos, Registry.Tag_UAFV1_Signed_Data);
			totalSize += sSize;
			sPos += sSize;
		}while(totalSize < length);
		if(totalSize != length)
			throw new AuthException("Tag_UAFV1_Signed_Data의 길이와 실제 디코딩한 크기가 서로 다름");
		// Signed data is marked seen only after all its children decoded and their sizes matched,
		// so a failure inside leaves it unrecorded.
		tagTable.put(Registry.Tag_UAFV1_Signed_Data, true);
		// signed data includes its own tag and length header
		byte[] signedData = TLVHelper.getValue(tlv, pos, length + 4);
		assertion.setSignedData(signedData);
		return 4 + length;
	}
	
	private int decodeTR_Content_Hash(AuthAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException{
		if(tagTable.get(Registry.Tag_Transaction_Content_Hash) == true)
			throw new AuthException("TLV에 Tag_Transaction_Content_Hash 태그가 중복됨");
		if(pTag != Registry.Tag_UAFV1_Signed_Data)
			throw new AuthException("Tag_Transaction_Content_Hash 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		int length = TLVHelper.getLength(tlv, pos + 2);
		byte[] value = TLVHelper.getValue(tlv, pos + 4, length);
		assertion.setTrContentHash(value);
		tagTable.put(Registry.Tag_Transaction_Content_Hash, true);
		return 4 + length;
	}
	/**
	 * Checks that the 4-byte header and then the declared value fit in the buffer; for example,
	 * with a 10-byte buffer, pos 2 and declared length 5 give 2+4+5=11 and throw.
	 */
	private void checkBounds(byte[] tlv, int pos) throws AuthException{
		if(pos < 0 || pos + 4 > tlv.length)
			throw new AuthException("TLV buffer too short for tag header at " + pos);
		int length = TLVHelper.getLength(tlv, pos + 2);
		if(length < 0 || pos + 4 + length > tlv.length)
			throw new AuthException("TLV length (" + length + ") out of range at " + pos);
	}

	/**
	 * Returns the skip size for a tag the decoder does not interpret, or throws when the tag's
	 * critical flag (as judged by Tags.isCriticalTag) is set.
	 */
	private int decodeUnknownTag(short tag, short length) throws AuthException{
		if(Tags.isCriticalTag(tag) == true)
			throw new AuthException("Unknown 태그 (" + tag + ")가 Critical임");
		return 4 + length;
	}

	/**
	 * Every tag the decoders look up must be seeded with false here, or their unboxing comparisons
	 * would fail on a null entry.
	 */
	private void initTagTable(){
		tagTable = new Hashtable<Short, Boolean>();
		tagTable.put(Registry.Tag_UAFV1_Signed_Data, false);
		tagTable.put(Registry.Tag_AAID, false);
		tagTable.put(Registry.Tag_Assertion_Info, false);
		tagTable.put(Registry.Tag_Authenticator_Nonce, false);
		tagTable.put(Registry.Tag_Final_Challenge, false);
		tagTable.put(Registry.Tag_KeyId, false);
		tagTable.put(Registry.Tag_Transaction_Content_Hash, false);
		tagTable.put(Registry.Tag_Counters, false);
		tagTable.put(Registry.Tag_Signature, false);
	}
	
	/**
	 * Requires every tracked element except the transaction content hash, whose presence is
	 * instead checked against the authentication mode in decode; the first missing element in this
	 * order decides the message.
	 */
	private void verifyTagTable() throws AuthException{
		if(tagTable.get(Registry.Tag_UAFV1_Signed_Data) == false)
			throw new AuthException("디코딩된 TLV 버퍼에 SignedData가 없음");
		if(tagTable.get(Registry.Tag_AAID) == false)
			throw new AuthException("디코딩된 TLV 버퍼에 AAID가 없음");
		if(tagTable.get(Registry.Tag_Assertion_Info) == false)
			throw new AuthException("디코딩된 TLV 버퍼에 AssertionInfo가 없음");
		if(tagTable.get(Registry.Tag_Authenticator_Nonce) == false)
			throw new AuthException("디코딩된 TLV 버퍼에 AuthenticatorNonce가 없음");
		if(tagTable.get(Registry.Tag_Final_Challenge) == false)
			throw new AuthException("디코딩된 TLV 버퍼에 Final Challenge가 없음");
		if(tagTable.get(Registry.Tag_KeyId) == false)
			throw new AuthException("디코딩된 TLV 버퍼에 KeyId가 없음");
		if(tagTable.get(Registry.Tag_Counters) == false)
			throw new AuthException("디코딩된 TLV 버퍼에 Counters가 없음");
		if(tagTable.get(Registry.Tag_Signature) == false)
			throw new AuthException("디코딩된 TLV 버퍼에 Signature가 없음");
	}
}
