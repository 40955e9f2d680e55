/*
 * Parses a registration assertion encoded as nested tag-length-value records into a RegAssertion:
 * each record is a 2-byte tag, a 2-byte length read at offset 2, and the value from offset 4. The
 * public decode checks the outer registration-assertion tag, resets the tag table and walks the
 * outer body. The private decode dispatches each record by tag, and the composite handlers loop
 * back into it with their own tag as the parent, so every leaf handler can check where it sits.
 * Each handler returns the bytes it consumed, which the enclosing loop adds to its position and
 * running total. The tag table records which tags have been seen, catching duplicates during
 * decoding and missing or conflicting tags at the end.
 */
package etri.fido.uaf.auth.assertion;

import etri.fido.uaf.auth.common.AuthException;
import etri.fido.uaf.auth.common.Tags;
import etri.fido.uaf.metadata.Registry;
import etri.fido.uaf.util.TLVHelper;

import java.util.ArrayList;
import java.util.Hashtable;

public class RegAssertionDecoder {
	/**
	 * Maps each known tag to whether it has been decoded. initTagTable seeds it with false, so the
	 * unboxing get calls in the handlers never meet null for these tags. It is rebuilt on every
	 * public decode, so one instance holds the state of one decode at a time.
	 */
	private Hashtable<Short, Boolean> tagTable;
	
	public RegAssertion decode(byte[] tlv) throws AuthException {
		RegAssertion assertion = new RegAssertion();
		// The 4 bytes are the outer tag and length header that getTag and readLength read.
		if (tlv.length < 4) {
			throw new AuthException("TLV buffer too short");
		}
		short tag = TLVHelper.getTag(tlv, 0);
		if (tag != Registry.Tag_UAFV1_Reg_Assertion) {
			throw new AuthException("첫번째 태그가 Tag_UAFV1_Reg_Assertion이 아님");
		}
		
		initTagTable();
		
		// The length counts only the body after the 4-byte header, so the children start at offset
		// 4.
		int length = readLength(tlv, 0);
		int totalSize = 0;
		int sSize = 0;
		int sPos = 4;
		// The loop body runs at least once, so an empty outer body never passes: it fails either
		// the buffer check or the size comparison below.
		do {
			// decode TLV recursively
			sSize = decode(assertion, tlv, sPos, Registry.Tag_UAFV1_Reg_Assertion); // sub size
			totalSize += sSize;
			sPos += sSize; // TLV 추가 위치 // pos 업데이트 하기 
		} while (totalSize < length);
		
		// A child that runs past the declared body ends the loop with totalSize above length. For
		// example, a 20-byte body holding children of 12 and 12 bytes ends at 24 and is rejected
		// here.
		if (totalSize != length) {
			throw new AuthException("Tag_UAFV1_Reg_Assertion의 길이와 실제 디코딩한 크기가 서로 다름");
		}
		
		try {
			// Runs only after the whole body has been walked, because the required tags may appear
			// in any order.
			verifyTagTable();
			return assertion;
		} catch (AuthException e) {
			throw e;
		}
	}
	
	/**
	 * Decodes one record at pos and returns its full size, including the 4-byte header, so callers
	 * can step to the next sibling. pTag is the enclosing container's tag, passed on to the
	 * handlers that check placement.
	 */
	private int decode(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		int size = 0;
		if (pos < 0 || pos + 4 > tlv.length) {
			throw new AuthException("TLV buffer too short");
		}
		short tag = TLVHelper.getTag(tlv, pos);
		// Composite tags hold nested records and are decoded by handlers that loop back into this
		// method; all other tags are leaf values.
		if (Tags.isCompositeTag(tag)) {
			short length = 0;
			switch (tag) {
			case Registry.Tag_UAFV1_KRD:
				size = decodeKRD(assertion, tlv, pos, pTag);
				break;
			case Registry.Tag_Attestation_Basic_Full:
				size = decodeAttestationFull(assertion, tlv, pos, pTag);
				break;
			case Registry.Tag_Attestation_Basic_Surrogate:
				size = decodeAttestationSurrogate(assertion, tlv, pos, pTag);
				break;				
			// A non-critical extension is skipped whole: 2 tag bytes, 2 length bytes and its
			// value.
			case Registry.Tag_Non_Critical_Extension:
				length = readLength(tlv, pos);
				size = 2 + 2 + length;
				break;				
			case Registry.Tag_Critical_Extension:
				throw new AuthException("unknown Critical Extension");
			// Unrecognised composite tags follow the same skip-or-reject rule as unrecognised leaf
			// tags.
			default:
				length = readLength(tlv, pos);
				size = decodeUnknownTag(tag, length);
			}
		} else {
			switch (tag) {
			case Registry.Tag_AAID:
				size = decodeAAID(assertion, tlv, pos, pTag);
				break;
			case Registry.Tag_Assertion_Info:
				size = decodeAssertion_Info(assertion, tlv, pos, pTag);
				break;
			case Registry.Tag_Final_Challenge:
				size = decodeFinal_Challenge(assertion, tlv, pos, pTag);
				break;
			case Registry.Tag_KeyId:
				size = decodeKeyId(assertion, tlv, pos, pTag);
				break;
			case Registry.Tag_Counters:
				size = decodeCounters(assertion, tlv, pos, pTag);
				break;
			case Registry.Tag_Pub_Key:
				size = decodePub_Key(assertion, tlv, pos, pTag);
				break;
			case Registry.Tag_Signature:
				size = decodeSignature(assertion, tlv, pos, pTag);
				break;
			case Registry.Tag_Attestation_Cert:
				size = decodeCertificates(assertion, tlv, pos, pTag);
				break;	
			default:
				short length = readLength(tlv, pos);
				size = decodeUnknownTag(tag, length);
				break;
			}
		}

		return size;
	}
	
	/**
	 * Each leaf handler follows the same order: reject a repeat and a wrong parent, check the
	 * length, store the value, mark the tag seen, then return 4 plus the value length.
	 */
	private int decodeAAID(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get(Registry.Tag_AAID)) {
			throw new AuthException("TLV에 AAID 태그가 중복됨");
		} else if (pTag != Registry.Tag_UAFV1_KRD) {
			throw new AuthException("AAID 태그가 Tag_UAFV1_KRD 밖에 위치하고 있음");
		}
		
		final int MIN_AAID_LEN = 9;
		int length = readLength(tlv, pos);
		// The AAID value must be exactly 9 bytes; any other length is rejected before the value is
		// read.
		if (length != MIN_AAID_LEN) {
			throw new AuthException("AAID의 길이가 9가 아님");
		}
		
		byte[] value = TLVHelper.getValue(tlv, pos + 4, length);
		assertion.setAAID(value);
		tagTable.put(Registry.Tag_AAID, true);
		
		return 4 + length;
	}
	
	private int decodeAssertion_Info(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get(Registry.Tag_Assertion_Info)) {
			throw new AuthException("TLV에 Tag_Assertion_Info 태그가 중복됨");
		} else if (pTag != Registry.Tag_UAFV1_KRD) {
			throw new AuthException("Tag_Assertion_Info 태그가 Tag_UAFV1_KRD 밖에 위치하고 있음");
		}
		
		int length = readLength(tlv, pos);
		if (length != 7) {
			throw new AuthException("Tag_Assertion_Info 태그의 길이가 7이 아님");
		}
		
		// Layout of the 7 value bytes: version at offsets 0-1, authentication mode at 2, signature
		// algorithm at 3-4 and public key algorithm at 5-6.
		int vPos = pos + 4;
		assertion.setAuthenticatorVersion(TLVHelper.getShortValue(tlv, vPos));
		assertion.setAuthenticationMode(tlv[vPos + 2]);
		assertion.setSignatureAlgAndEncoding(TLVHelper.getShortValue(tlv, vPos + 3));
		assertion.setPublicKeyAlgAndEncoding(TLVHelper.getShortValue(tlv, vPos + 5));
		tagTable.put(Registry.Tag_Assertion_Info, true);
		
		return 4 + length;
	}	
	
	/**
	 * Full and Surrogate attestation are exclusive, so each handler rejects the other's tag as
	 * well as a repeat of its own. Children are decoded with this tag as their parent, which is
	 * what lets decodeSignature and decodeCertificates accept them.
	 */
	private int decodeAttestationFull(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get(Registry.Tag_Attestation_Basic_Surrogate)) {
			throw new AuthException("TLV에 Tag_Attestation_Basic_Full과 Tag_Attestation_Basic_Surrogate이 모두 있음");
		} else if (tagTable.get(Registry.Tag_Attestation_Basic_Full)) {
			throw new AuthException("TLV에 Tag_Attestation_Basic_Full이 중복됨");
		} else if (pTag != Registry.Tag_UAFV1_Reg_Assertion) {
			throw new AuthException("Tag_Attestation_Basic_Full 태그가 Tag_UAFV1_Reg_Assertion 밖에 위치하고 있음");
		}
		
		int length = readLength(tlv, pos);
		int totalSize = 0;
		int sSize = 0;
		int sPos = pos + 4;
		do {
			sSize = decode(assertion, tlv, sPos, Registry.Tag_Attestation_Basic_Full);
			totalSize += sSize;
			sPos += sSize;
		} while (totalSize < length);
		
		if (totalSize != length) {
			throw new AuthException("Tag_Attestation_Basic_Full TLV 버퍼의 크기와 디코딩한 전체 크기가 서로 다름");
		}
		
		// The flag and table entry are set only after every child has decoded and the sizes match.
		assertion.setAttestationBasicFull(true);
		tagTable.put(Registry.Tag_Attestation_Basic_Full, true);
		
		return 4 + length;			
	}
	
	private int decodeAttestationSurrogate(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get(Registry.Tag_Attestation_Basic_Full)) {
			throw new AuthException("TLV에 Tag_Attestation_Basic_Full과 Tag_Attestation_Basic_Surrogate이 모두 있음");
		} else if (tagTable.get(Registry.Tag_Attestation_Basic_Surrogate)) {
			throw new AuthException("TLV에 Tag_Attestation_Basic_Surrogate이 중복됨");			
		} else if (pTag != Registry.Tag_UAFV1_Reg_Assertion) {
			throw new AuthException("Tag_Attestation_Basic_Surrogate 태그가 Tag_UAFV1_Reg_Assertion 밖에 위치하고 있음");
		}
		
		int length = readLength(tlv, pos);
		int totalSize = 0;
		int sSize = 0;
		int sPos = pos + 4;
		do {
			sSize = decode(assertion, tlv, sPos, Registry.Tag_Attestation_Basic_Surrogate);
			totalSize += sSize;
			sPos += sSize;
		} while (totalSize < length);
		
		if (totalSize != length) {
			throw new AuthException("Tag_Attestation_Basic_Surrogate TLV 버퍼의 크기와 디코딩한 전체 크기가 서로 다름");
		}
		
		// Surrogate attestation records its kind by setting the same flag to false.
		assertion.setAttestationBasicFull(false);
		tagTable.put(Registry.Tag_Attestation_Basic_Surrogate, true);
		
		return 4 + length;		
	}	
	
	/**
	 * Reads a run of consecutive Attestation_Cert records in one call and returns their combined
	 * size, so the caller's loop steps past all of them. For example, certificates of 300 and 200
	 * bytes give 304 + 204 = 508.
	 */
	private int decodeCertificates(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get(Registry.Tag_Attestation_Cert)) {
			throw new AuthException("TLV에 Tag_Attestation_Cert 태그가 중복되어 있음");				
		} else if (pTag != Registry.Tag_Attestation_Basic_Full) {
			throw new AuthException("Tag_Attestation_Cert 태그가 Tag_Attestation_Basic_Full 밖에 위치하고 있음");
		}
		
		int totalSize = 0;
		int length = 0;
		int certNo = 0;
		ArrayList<byte[]> arCerts = new ArrayList<byte[]>();
		short tag;
		do {
			length = readLength(tlv, pos); // Tag_Attestation_Cert size
			byte[] cert = TLVHelper.getValue(tlv, pos + 4, length); // Tag_Attestation_Cert value
			arCerts.add(cert);

			certNo++; // 인증서 수 
			totalSize += length + 2 + 2; // 한번 읽을때마다 전체 크기가 늘어남 // TAG, LEN 길이도 포함 
			pos += length + 2 + 2; // 다음 태그를 읽기 위해 이동 
			
			// The run stops when fewer than 4 bytes remain for another header, or at the first tag
			// that is not a certificate. It is bounded by the buffer, not by the parent's length;
			// the parent's size check catches a run that crosses its end.
			if (pos + 4 > tlv.length) break;
			tag = TLVHelper.getTag(tlv, pos);

		} while (tag == Registry.Tag_Attestation_Cert);
		
		byte[][] certs = new byte[certNo][];
		arCerts.toArray(certs);
		assertion.setCertificates(certs);
		// The tag is marked seen once per run, so a second run of certificates split off by
		// another tag is rejected as a duplicate.
		tagTable.put(Registry.Tag_Attestation_Cert, true);
		
		return totalSize;
	}
	
	
	private int decodeCounters(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get(Registry.Tag_Counters)) {
			throw new AuthException("TLV에 Tag_Counters 태그가 중복되어 있음");
		} else if (pTag != Registry.Tag_UAFV1_KRD) {
			throw new AuthException("Tag_Counters 태그가 Tag_UAFV1_KRD 밖에 위치하고 있음");
		}
		
		int length = readLength(tlv, pos);
		if (length != 8) {
			throw new AuthException("Tag_Counters 태그의 길이가 8이 아님");
		}
		
		// The 8 value bytes hold two 4-byte integers: the signature counter at value offset 0 and
		// the registration counter at value offset 4.
		assertion.setSignCounter(TLVHelper.getIntValue(tlv, pos + 4));
		assertion.setRegCounter(TLVHelper.getIntValue(tlv, pos + 8));
		tagTable.put(Registry.Tag_Counters, true);
		
		return 4 + length;
	}

	 
	private int decodeFinal_Challenge(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get(Registry.Tag_Final_Challenge)) {
			throw new AuthException("TLV에 Tag_Final_Challenge 태그가 중복되어 있음");
		} else if (pTag != Registry.Tag_UAFV1_KRD) {
			throw new AuthException("Tag_Final_Challenge 태그가 Tag_UAFV1_KRD 밖에 위치하고 있음");
		}
		
		int length = readLength(tlv, pos);
		// The challenge, key id, public key and signature handlers accept any length that
		// readLength finds within the buffer, including zero.
		byte[] value = TLVHelper.getValue(tlv, pos + 4, length);
		assertion.setFinalChallenge(value);
		tagTable.put(Registry.Tag_Final_Challenge, true);
		
		return 4 + length;
	}
	

	private int decodeKeyId(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get(Registry.Tag_KeyId)) {
			throw new AuthException("TLV에 Tag_KeyId 태그가 중복되어 있음");
		} else if (pTag != Registry.Tag_UAFV1_KRD) {
			throw new AuthException("Tag_KeyId 태그가 Tag_UAFV1_KRD 밖에 위치하고 있음");
		}
		
		int length = readLength(tlv, pos);
		byte[] value = TLVHelper.getValue(tlv, pos + 4, length);
		assertion.setKeyId(value);
		tagTable.put(Registry.Tag_KeyId, true);
		
		return 4 + length;
	}	
	
	/**
	 * Decodes the key registration data's children with this tag as their parent, then keeps the
	 * raw bytes of the whole record.
	 */
	private int decodeKRD(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get(Registry.Tag_UAFV1_KRD)) {
			throw new AuthException("TLV에 Tag_UAFV1_KRD 태그가 중복되어 있음");
		} else if (pTag != Registry.Tag_UAFV1_Reg_Assertion) {
			throw new AuthException("Tag_UAFV1_KRD 태그가 Tag_UAFV1_Reg_Assertion 밖에 위치하고 있음");
		}
		
		int length = readLength(tlv, pos);
		int totalSize = 0;
		int sSize = 0;
		int sPos = pos + 4;
		do {
			// decode TLV recursively
			sSize = decode(assertion, tlv, sPos, Registry.Tag_UAFV1_KRD);
			totalSize += sSize;
			sPos += sSize;
		} while (totalSize < length);
		
		if (totalSize != length) {
			throw new AuthException("Tag_UAFV1_KRD의 길이와 실제 디코딩한 크기가 서로 다름");
		}
		tagTable.put(Registry.Tag_UAFV1_KRD, true);
		// The copy starts at pos and spans length + 4, so it includes the record's own tag and
		// length header, not only its body.
		byte[] kRD = TLVHelper.getValue(tlv, pos, length + 4);
		assertion.setKRD(kRD); // KRD 추가
		return 4 + length;
	}	
	
	private int decodePub_Key(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get(Registry.Tag_Pub_Key)) {
			throw new AuthException("TLV에 Tag_Pub_Key 태그가 중복되어 있음");
		} else if (pTag != Registry.Tag_UAFV1_KRD) {
			throw new AuthException("Tag_Pub_Key 태그가 Tag_UAFV1_KRD 밖에 위치하고 있음");
		}
		
		int length = readLength(tlv, pos);
		byte[] value = TLVHelper.getValue(tlv, pos + 4, length);
		assertion.setPublicKey(value);
		tagTable.put(Registry.Tag_Pub_Key, true);
		
		return 4 + length;
	}
	
	private int decodeSignature(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get(Registry.Tag_Signature)) {
			throw new AuthException("TLV에 Tag_Signature 태그가 중복되어 있음");
		} else if (pTag != Registry.Tag_Attestation_Basic_Full && pTag != Registry.Tag_Attestation_Basic_Surrogate) {
			throw new AuthException("Tag_Signature 태그가 Attestation 태그 밖에 위치하고 있음");
		}
		
		int length = readLength(tlv, pos);
		byte[] value = TLVHelper.getValue(tlv, pos + 4, length);
		assertion.setSignature(value);
		tagTable.put(Registry.Tag_Signature, true);
		
		return 4 + length;
	}	
	
	/**
	 * Tags.isCriticalTag decides whether an unrecognised tag may be skipped. A skipped tag is not
	 * recorded in the table, so repeats of it pass.
	 */
	private int decodeUnknownTag(short tag, short length) throws AuthException {
		if (Tags.isCriticalTag(tag)) {			
			throw new AuthException("Unknown 태그 (" + tag + ")가 Critical임");
		}
		
		return 2 + 2 + length;
	}	

	/**
	 * Checks that the header and the whole value fit in the buffer before returning the length,
	 * and rejects negative lengths. For example, at pos 10 in a 30-byte buffer, a length of 17
	 * needs 10 + 4 + 17 = 31 bytes and is rejected.
	 */
	private short readLength(byte[] tlv, int pos) throws AuthException {
		if (pos < 0 || pos + 4 > tlv.length) {
			throw new AuthException("TLV buffer too short");
		}
		short length = TLVHelper.getLength(tlv, pos + 2);
		if (length < 0 || pos + 4 + length > tlv.length) {
			throw new AuthException("TLV length out of range");
		}
		return length;
	}

	private void initTagTable() {
		tagTable = new Hashtable<Short, Boolean>();
		tagTable.put(Registry.Tag_UAFV1_KRD, false);
		tagTable.put(Registry.Tag_AAID, false);
		tagTable.put(Registry.Tag_Assertion_Info, false);
		tagTable.put(Registry.Tag_Final_Challenge, false);
		tagTable.put(Registry.Tag_KeyId, false);
		tagTable.put(Registry.Tag_Counters, false);
		tagTable.put(Registry.Tag_Pub_Key, false);
		tagTable.put(Registry.Tag_Attestation_Basic_Full, false);
		tagTable.put(Registry.Tag_Signature, false);
		tagTable.put(Registry.Tag_Attestation_Cert, false);
		tagTable.put(Registry.Tag_Attestation_Basic_Surrogate, false);
	}	
	
	/**
	 * Checks the eight tags every registration assertion must carry, then the attestation rules:
	 * at least one kind must be present, Full requires certificates, and Surrogate must have none.
	 */
	private void verifyTagTable() throws AuthException {
		if (tagTable.get(Registry.Tag_UAFV1_KRD) != true) {
			throw new AuthException("디코딩된 TLV 버퍼에 Tag_UAFV1_KRD가 없음");
		} else if (tagTable.get(Registry.Tag_AAID) != true) {
			throw new AuthException("디코딩된 TLV 버퍼에 Tag_AAID가 없음");
		} else if (tagTable.get(Registry.Tag_Assertion_Info) != true) {
			throw new AuthException("디코딩된 TLV 버퍼에 Tag_Assertion_Info가 없음");
		} else if (tagTable.get(Registry.Tag_Final_Challenge) != true) {
			throw new AuthException("디코딩된 TLV 버퍼에 Tag_Final_Challenge가 없음");
		} else if (tagTable.get(Registry.Tag_KeyId) != true) {
			throw new AuthException("디코딩된 TLV 버퍼에 Tag_KeyId가 없음");
		} else if (tagTable.get(Registry.Tag_Counters) != true) {
			throw new AuthException("디코딩된 TLV 버퍼에 Tag_Counters가 없음");
		} else if (tagTable.get(Registry.Tag_Pub_Key) != true) {
			throw new AuthException("디코딩된 TLV 버퍼에 Tag_Pub_Key가 없음");
		} else if (tagTable.get(Registry.Tag_Signature) != true) {
			throw new AuthException("디코딩된 TLV 버퍼에 Tag_Signature가 없음");
		}
		
		// The attestation handlers already reject both kinds together, so only the absence of both
		// is checked here.
		if ((tagTable.get(Registry.Tag_Attestation_Basic_Full) != true) && (tagTable.get(Registry.Tag_Attestation_Basic_Surrogate) != true)) {
			throw new AuthException("디코딩된 TLV 버퍼에 Tag_Attestation_Basic_Full와 Tag_Attestation_Basic_Surrogate 둘 다 없음");
		} else if ((tagTable.get(Registry.Tag_Attestation_Basic_Full) == true) && (tagTable.get(Registry.Tag_Attestation_Cert) != true)) {
			throw new AuthException("디코딩된 TLV 버퍼에 Tag_Attestation_Cert가 없음");
		} else if ((tagTable.get(Registry.Tag_Attestation_Basic_Surrogate) == true) && (tagTable.get(Registry.Tag_Attestation_Cert) == true)) {
			throw new AuthException("Attestation Basic Surrogate인 TLV 버퍼에 Tag_Attestation_Cert가 있음");
		}		
	}
	
	
}
