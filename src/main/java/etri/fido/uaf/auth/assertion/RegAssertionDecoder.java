package etri.fido.uaf.auth.assertion;

import etri.fido.uaf.auth.common.AuthException;
import etri.fido.uaf.auth.common.Tags;
import etri.fido.uaf.util.TLVHelper;

import java.util.ArrayList;
import java.util.Hashtable;

public class RegAssertionDecoder {
	private Hashtable<Short, Boolean> tagTable;
	
	public RegAssertion decode(byte[] tlv) throws AuthException {
		RegAssertion assertion = new RegAssertion();
		if (tlv.length < 4) {
			throw new AuthException("TLV buffer too short");
		}
		short tag = TLVHelper.getTag(tlv, 0);
		if (tag != 15873) {
			throw new AuthException("\uccab\ubc88\uc9f8 \ud0dc\uadf8\uac00 Tag_UAFV1_Reg_Assertion\uc774 \uc544\ub2d8");
		}
		
		initTagTable();
		
		int length = readLength(tlv, 0);
		int totalSize = 0;
		int sSize = 0;
		int sPos = 4;
		do {
			// decode TLV recursively
			sSize = decode(assertion, tlv, sPos, (short) 15873); // sub size
			totalSize += sSize;
			sPos += sSize; // TLV 추가 위치 // pos 업데이트 하기 
		} while (totalSize < length);
		
		if (totalSize != length) {
			throw new AuthException("Tag_UAFV1_Reg_Assertion\uc758 \uae38\uc774\uc640 \uc2e4\uc81c \ub514\ucf54\ub529\ud55c \ud06c\uae30\uac00 \uc11c\ub85c \ub2e4\ub984");
		}
		
		try {
			verifyTagTable();
			return assertion;
		} catch (AuthException e) {
			throw e;
		}
	}
	
	private int decode(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		int size = 0;
		if (pos < 0 || pos + 4 > tlv.length) {
			throw new AuthException("TLV buffer too short");
		}
		short tag = TLVHelper.getTag(tlv, pos);
		if (Tags.isCompositeTag(tag)) {
			short length = 0;
			switch (tag) {
			case 15875:
				size = decodeKRD(assertion, tlv, pos, pTag);
				break;
			case 15879:
				size = decodeAttestationFull(assertion, tlv, pos, pTag);
				break;
			case 15880:
				size = decodeAttestationSurrogate(assertion, tlv, pos, pTag);
				break;				
			case 15890:
				length = readLength(tlv, pos);
				size = 2 + 2 + length;
				break;				
			case 15889:
				throw new AuthException("unknown Critical Extension");
			default:
				length = readLength(tlv, pos);
				size = decodeUnknwonTag(tag, length);
			}
		} else {
			switch (tag) {
			case 11787:
				size = decodeAAID(assertion, tlv, pos, pTag);
				break;
			case 11790:
				size = decodeAssertion_Info(assertion, tlv, pos, pTag);
				break;
			case 11786:
				size = decodeFinal_Challenge(assertion, tlv, pos, pTag);
				break;
			case 11785:
				size = decodeKeyId(assertion, tlv, pos, pTag);
				break;
			case 11789:
				size = decodeCounters(assertion, tlv, pos, pTag);
				break;
			case 11788:
				size = decodePub_Key(assertion, tlv, pos, pTag);
				break;
			case 11782:
				size = decodeSignature(assertion, tlv, pos, pTag);
				break;
			case 11781:
				size = decodeCertificates(assertion, tlv, pos, pTag);
				break;	
			default:
				short length = readLength(tlv, pos);
				size = decodeUnknwonTag(tag, length);
				break;
			}
		}

		return size;
	}
	
	private int decodeAAID(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get((short) 11787)) {
			throw new AuthException("TLV\uc5d0 AAID \ud0dc\uadf8\uac00 \uc911\ubcf5\ub428");
		} else if (pTag != 15875) {
			throw new AuthException("AAID \ud0dc\uadf8\uac00 Tag_UAFV1_KRD \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
		}
		
		final int MIN_AAID_LEN = 9;
		int length = readLength(tlv, pos);
		if (length != MIN_AAID_LEN) {
			throw new AuthException("AAID\uc758 \uae38\uc774\uac00 9\uac00 \uc544\ub2d8");
		}
		
		byte[] value = TLVHelper.getValue(tlv, pos + 4, length);
		assertion.setAAID(value);
		tagTable.put((short) 11787, Boolean.valueOf(true));
		
		return 4 + length;
	}
	
	private int decodeAssertion_Info(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get((short) 11790)) {
			throw new AuthException("TLV\uc5d0 Tag_Assertion_Info \ud0dc\uadf8\uac00 \uc911\ubcf5\ub428");
		} else if (pTag != 15875) {
			throw new AuthException("Tag_Assertion_Info \ud0dc\uadf8\uac00 Tag_UAFV1_KRD \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
		}
		
		int length = readLength(tlv, pos);
		if (length != 7) {
			throw new AuthException("Tag_Assertion_Info \ud0dc\uadf8\uc758 \uae38\uc774\uac00 7\uc774 \uc544\ub2d8");
		}
		
		int vPos = pos + 4;
		assertion.setAuthenticatorVersion(TLVHelper.getShortValue(tlv, vPos));
		assertion.setAuthenticationMode(tlv[vPos + 2]);
		assertion.setSignatureAlgAndEncoding(TLVHelper.getShortValue(tlv, vPos + 3));
		assertion.setPublicKeyAlgAndEncoding(TLVHelper.getShortValue(tlv, vPos + 5));
		tagTable.put((short) 11790, Boolean.valueOf(true));
		
		return 4 + length;
	}	
	
	private int decodeAttestationFull(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get((short) 15880)) {
			throw new AuthException("TLV\uc5d0 Tag_Attestation_Basic_Full\uacfc Tag_Attestation_Basic_Surrogate\uc774 \ubaa8\ub450 \uc788\uc74c");
		} else if (tagTable.get((short) 15879)) {
			throw new AuthException("TLV\uc5d0 Tag_Attestation_Basic_Full\uc774 \uc911\ubcf5\ub428");
		} else if (pTag != 15873) {
			throw new AuthException("Tag_Attestation_Basic_Full \ud0dc\uadf8\uac00 Tag_UAFV1_Reg_Assertion \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
		}
		
		int length = readLength(tlv, pos);
		int totalSize = 0;
		int sSize = 0;
		int sPos = pos + 4;
		do {
			sSize = decode(assertion, tlv, sPos, (short) 15879);
			totalSize += sSize;
			sPos += sSize;
		} while (totalSize < length);
		
		if (totalSize != length) {
			throw new AuthException("Tag_Attestation_Basic_Full TLV \ubc84\ud37c\uc758 \ud06c\uae30\uc640 \ub514\ucf54\ub529\ud55c \uc804\uccb4 \ud06c\uae30\uac00 \uc11c\ub85c \ub2e4\ub984");
		}
		
		assertion.setAttestationBasicFull(true);
		tagTable.put((short) 15879, Boolean.valueOf(true));
		
		return 4 + length;			
	}
	
	private int decodeAttestationSurrogate(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get((short) 15879)) {
			throw new AuthException("TLV\uc5d0 Tag_Attestation_Basic_Full\uacfc Tag_Attestation_Basic_Surrogate\uc774 \ubaa8\ub450 \uc788\uc74c");
		} else if (tagTable.get((short) 15880)) {
			throw new AuthException("TLV\uc5d0 Tag_Attestation_Basic_Surrogate\uc774 \uc911\ubcf5\ub428");			
		} else if (pTag != 15873) {
			throw new AuthException("Tag_Attestation_Basic_Surrogate \ud0dc\uadf8\uac00 Tag_UAFV1_Reg_Assertion \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
		}
		
		int length = readLength(tlv, pos);
		int totalSize = 0;
		int sSize = 0;
		int sPos = pos + 4;
		do {
			sSize = decode(assertion, tlv, sPos, (short) 15880);
			totalSize += sSize;
			sPos += sSize;
		} while (totalSize < length);
		
		if (totalSize != length) {
			throw new AuthException("Tag_Attestation_Basic_Surrogate TLV \ubc84\ud37c\uc758 \ud06c\uae30\uc640 \ub514\ucf54\ub529\ud55c \uc804\uccb4 \ud06c\uae30\uac00 \uc11c\ub85c \ub2e4\ub984");
		}
		
		assertion.setAttestationBasicFull(false);
		tagTable.put((short) 15880, Boolean.valueOf(true));
		
		return 4 + length;		
	}	
	
	private int decodeCertificates(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get((short) 11781)) {
			throw new AuthException("TLV\uc5d0 Tag_Attestation_Cert \ud0dc\uadf8\uac00 \uc911\ubcf5\ub418\uc5b4 \uc788\uc74c");				
		} else if (pTag != 15879) {
			throw new AuthException("Tag_Attestation_Cert \ud0dc\uadf8\uac00 Tag_Attestation_Basic_Full \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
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
			
			if (pos + 4 > tlv.length) break;
			tag = TLVHelper.getTag(tlv, pos);

		} while (tag == 11781);
		
		byte[][] certs = new byte[certNo][];
		arCerts.toArray(certs);
		assertion.setCertificates(certs);
		tagTable.put((short) 11781, Boolean.valueOf(true));
		
		return totalSize;
	}
	
	
	private int decodeCounters(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get((short) 11789)) {
			throw new AuthException("TLV\uc5d0 Tag_Counters \ud0dc\uadf8\uac00 \uc911\ubcf5\ub418\uc5b4 \uc788\uc74c");
		} else if (pTag != 15875) {
			throw new AuthException("Tag_Counters \ud0dc\uadf8\uac00 Tag_UAFV1_KRD \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
		}
		
		int length = readLength(tlv, pos);
		if (length != 8) {
			throw new AuthException("Tag_Counters \ud0dc\uadf8\uc758 \uae38\uc774\uac00 8\uc774 \uc544\ub2d8");
		}
		
		assertion.setSignCounter(TLVHelper.getIntValue(tlv, pos + 4));
		assertion.setRegCounter(TLVHelper.getIntValue(tlv, pos + 8));
		tagTable.put((short) 11789, Boolean.valueOf(true));
		
		return 4 + length;
	}

	 
	private int decodeFinal_Challenge(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get((short) 11786)) {
			throw new AuthException("TLV\uc5d0 Tag_Final_Challenge \ud0dc\uadf8\uac00 \uc911\ubcf5\ub418\uc5b4 \uc788\uc74c");
		} else if (pTag != 15875) {
			throw new AuthException("Tag_Final_Challenge \ud0dc\uadf8\uac00 Tag_UAFV1_KRD \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
		}
		
		int length = readLength(tlv, pos);
		byte[] value = TLVHelper.getValue(tlv, pos + 4, length);
		assertion.setFinalChallenge(value);
		tagTable.put((short) 11786, Boolean.valueOf(true));
		
		return 4 + length;
	}
	

	private int decodeKeyId(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get((short) 11785)) {
			throw new AuthException("TLV\uc5d0 Tag_KeyId \ud0dc\uadf8\uac00 \uc911\ubcf5\ub418\uc5b4 \uc788\uc74c");
		} else if (pTag != 15875) {
			throw new AuthException("Tag_KeyId \ud0dc\uadf8\uac00 Tag_UAFV1_KRD \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
		}
		
		int length = readLength(tlv, pos);
		byte[] value = TLVHelper.getValue(tlv, pos + 4, length);
		assertion.setKeyId(value);
		tagTable.put((short) 11785, Boolean.valueOf(true));
		
		return 4 + length;
	}	
	
	private int decodeKRD(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get((short) 15875)) {
			throw new AuthException("TLV\uc5d0 Tag_UAFV1_KRD \ud0dc\uadf8\uac00 \uc911\ubcf5\ub418\uc5b4 \uc788\uc74c");
		} else if (pTag != 15873) {
			throw new AuthException("Tag_UAFV1_KRD \ud0dc\uadf8\uac00 Tag_UAFV1_Reg_Assertion \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
		}
		
		int length = readLength(tlv, pos);
		int totalSize = 0;
		int sSize = 0;
		int sPos = pos + 4;
		do {
			// decode TLV recursively
			sSize = decode(assertion, tlv, sPos, (short) 15875);
			totalSize += sSize;
			sPos += sSize;
		} while (totalSize < length);
		
		if (totalSize != length) {
			throw new AuthException("Tag_UAFV1_KRD\uc758 \uae38\uc774\uc640 \uc2e4\uc81c \ub514\ucf54\ub529\ud55c \ud06c\uae30\uac00 \uc11c\ub85c \ub2e4\ub984");
		}
		tagTable.put((short) 15875, Boolean.valueOf(true));
		byte[] kRD = TLVHelper.getValue(tlv, pos, length + 4);
		assertion.setKRD(kRD); // KRD 추가
		return 4 + length;
	}	
	
	private int decodePub_Key(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get((short) 11788)) {
			throw new AuthException("TLV\uc5d0 Tag_Pub_Key \ud0dc\uadf8\uac00 \uc911\ubcf5\ub418\uc5b4 \uc788\uc74c");
		} else if (pTag != 15875) {
			throw new AuthException("Tag_Pub_Key \ud0dc\uadf8\uac00 Tag_UAFV1_KRD \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
		}
		
		int length = readLength(tlv, pos);
		byte[] value = TLVHelper.getValue(tlv, pos + 4, length);
		assertion.setPublicKey(value);
		tagTable.put((short) 11788, Boolean.valueOf(true));
		
		return 4 + length;
	}
	
	private int decodeSignature(RegAssertion assertion, byte[] tlv, int pos, short pTag) throws AuthException {
		if (tagTable.get((short) 11782)) {
			throw new AuthException("TLV\uc5d0 Tag_Signature \ud0dc\uadf8\uac00 \uc911\ubcf5\ub418\uc5b4 \uc788\uc74c");
		} else if (pTag != 15879 && pTag != 15880) {
			throw new AuthException("Tag_Signature \ud0dc\uadf8\uac00 Attestation \ud0dc\uadf8 \ubc16\uc5d0 \uc704\uce58\ud558\uace0 \uc788\uc74c");
		}
		
		int length = readLength(tlv, pos);
		byte[] value = TLVHelper.getValue(tlv, pos + 4, length);
		assertion.setSignature(value);
		tagTable.put((short) 11782, Boolean.valueOf(true));
		
		return 4 + length;
	}	
	
	private int decodeUnknwonTag(short tag, short length) throws AuthException {
		if (Tags.isCriticalTag(tag)) {			
			throw new AuthException("Unknown \ud0dc\uadf8 (" + tag + ")\uac00 Critical\uc784");
		}
		
		return 2 + 2 + length;
	}	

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
		tagTable.put((short) 15875, Boolean.valueOf(false));
		tagTable.put((short) 11787, Boolean.valueOf(false));
		tagTable.put((short) 11790, Boolean.valueOf(false));
		tagTable.put((short) 11786, Boolean.valueOf(false));
		tagTable.put((short) 11785, Boolean.valueOf(false));
		tagTable.put((short) 11789, Boolean.valueOf(false));
		tagTable.put((short) 11788, Boolean.valueOf(false));
		tagTable.put((short) 15879, Boolean.valueOf(false));
		tagTable.put((short) 11782, Boolean.valueOf(false));
		tagTable.put((short) 11781, Boolean.valueOf(false));
		tagTable.put((short) 15880, Boolean.valueOf(false));
	}	
	
	private void verifyTagTable() throws AuthException {
		if (tagTable.get((short) 15875) != true) {
			throw new AuthException("\ub514\ucf54\ub529\ub41c TLV \ubc84\ud37c\uc5d0 Tag_UAFV1_KRD\uac00 \uc5c6\uc74c");
		} else if (tagTable.get((short) 11787) != true) {
			throw new AuthException("\ub514\ucf54\ub529\ub41c TLV \ubc84\ud37c\uc5d0 Tag_AAID\uac00 \uc5c6\uc74c");
		} else if (tagTable.get((short) 11790) != true) {
			throw new AuthException("\ub514\ucf54\ub529\ub41c TLV \ubc84\ud37c\uc5d0 Tag_Assertion_Info\uac00 \uc5c6\uc74c");
		} else if (tagTable.get((short) 11786) != true) {
			throw new AuthException("\ub514\ucf54\ub529\ub41c TLV \ubc84\ud37c\uc5d0 Tag_Final_Challenge\uac00 \uc5c6\uc74c");
		} else if (tagTable.get((short) 11785) != true) {
			throw new AuthException("\ub514\ucf54\ub529\ub41c TLV \ubc84\ud37c\uc5d0 Tag_KeyId\uac00 \uc5c6\uc74c");
		} else if (tagTable.get((short) 11789) != true) {
			throw new AuthException("\ub514\ucf54\ub529\ub41c TLV \ubc84\ud37c\uc5d0 Tag_Counters\uac00 \uc5c6\uc74c");
		} else if (tagTable.get((short) 11788) != true) {
			throw new AuthException("\ub514\ucf54\ub529\ub41c TLV \ubc84\ud37c\uc5d0 Tag_Pub_Key\uac00 \uc5c6\uc74c");
		} else if (tagTable.get((short) 11782) != true) {
			throw new AuthException("\ub514\ucf54\ub529\ub41c TLV \ubc84\ud37c\uc5d0 Tag_Signature\uac00 \uc5c6\uc74c");
		}
		
		if ((tagTable.get((short) 15879) != true) && (tagTable.get((short) 15880) != true)) {
			throw new AuthException("\ub514\ucf54\ub529\ub41c TLV \ubc84\ud37c\uc5d0 Tag_Attestation_Basic_Full\uc640 Tag_Attestation_Basic_Surrogate \ub458 \ub2e4 \uc5c6\uc74c");
		} else if ((tagTable.get((short) 15879) == true) && (tagTable.get((short) 11781) != true)) {
			throw new AuthException("\ub514\ucf54\ub529\ub41c TLV \ubc84\ud37c\uc5d0 Tag_Attestation_Cert\uac00 \uc5c6\uc74c");
		} else if ((tagTable.get((short) 15880) == true) && (tagTable.get((short) 11781) == true)) {
			throw new AuthException("Attestation Basic Surrogate\uc778 TLV \ubc84\ud37c\uc5d0 Tag_Attestation_Cert\uac00 \uc788\uc74c");
		}		
	}
	
	
}
