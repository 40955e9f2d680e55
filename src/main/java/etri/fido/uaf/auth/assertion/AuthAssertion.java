package etri.fido.uaf.auth.assertion;

import etri.fido.uaf.auth.common.AuthException;
import etri.fido.uaf.metadata.Registry;
import etri.fido.uaf.util.FIDODebug;
import etri.fido.uaf.util.TLVHelper;

import java.util.Arrays;

/**
 * AuthAssertion TLV 구조를 표현하고 바이트 배열로 인코딩한다.
 */
public class AuthAssertion {
    private byte[] AAID;
    private Short authenticatorVersion;
    private Byte authenticationMode;
    private Short signatureAlgAndEncoding;
    private byte[] authnrNonce;
    private byte[] finalChallenge;
    private byte[] trContentHash;
    private byte[] keyId;
    private Integer signCounter;
    private byte[] signature;
    private byte[] signedData;

    /**
     * Tag와 Length 필드를 포함한 AuthAssertion 전체 구조의 TLV 크기를 계산한다.
     * @return TLV 필드 포함한 AuthAssertion 구조의 전체 TLV 크기
     * @throws AuthException
     */
    public short calcTLVSize() throws AuthException {
        // The result is the value size plus the 4 bytes of the outer tag and length, which is the
        // length of the array encode returns.
        short size = 0;
        /*
         * Tag와 Length 필드를 포함한 AuthAssertion 전체 구조의 TLV 크기를 계산한다.
         */
        size = (short) (4 + calcVSize_AuthAssertion()); // 4 는 tag + length bytes

        return size;
    }

    /**
     * Tag와 Length 필드를 제외한, 실질적인 내부 Value 값들의 크기를 합산 계산한다.
     * @return AuthAssertion 내부 Value 필드들의 크기 합계. signData+signature 크기 합
     * @throws AuthException
     */
    private short calcVSize_AuthAssertion()
            throws AuthException {
        /*
         * AuthAssertion 구조는 signData와 signature 2개 요소로 구성되어 있다.
         */
        short signData_size = (short) (4 + calcVSize_SignedData()); // 4 bytes inc. tag and length fields

        // This check has to come before signature.length is read; encode relies on it and reads
        // signature.length without checking again.
        if (signature == null) {
            throw new AuthException("Signature가 설정되지 않았음");
        }
        short signature_size = (short) (4 + signature.length);

        return (short) (signData_size + signature_size);
    }

    /**
     * signData TLV 영역의 Value 필드 구성요소들의 크기 합을 계산한다.
     * @return value 구간의 전체 크기 (Tag와 Length 크기 제외)
     * @throws AuthException
     */
    private short calcVSize_SignedData()
            throws AuthException {

        try {
            checkFieldExistence();
        } catch ( AuthException e ) {
            throw e;
        }

        // Unboxing authenticationMode here relies on checkFieldExistence having already rejected a
        // null mode. Moving these checks above it would throw NullPointerException instead of
        // AuthException. Mode 1 must carry no transaction hash and mode 2 must carry one; other
        // mode values pass both checks.
        if (authenticationMode == 1 && trContentHash != null) {
            throw new AuthException("authenticationMode와 trContentHash가 부합되지 않음");
        }

        if ((authenticationMode == 2) && (trContentHash == null)) {
            throw new AuthException("authenticationMode와 trContentHash가 부합되지 않음");
        }

        /*
         * TAG_SIGNED_DATA의 Value 영역의 크기는 각 필드의 크기를 Tag와 Length 영역 크기를 포함하여 합산해야 한다.
         */
        int trContentHashLength = 0; // trContentHash 불필요한 경우 문제가 없도록 하기 위함
        // A missing hash still adds a 4-byte empty TLV to the sum, matching the empty entry
        // encode_SignedData writes. Each field costs 4 bytes of tag and length plus its value.
        // With a 32-byte nonce, challenge and keyId and no hash: 13 + 9 + 36 + 36 + 4 + 36 + 8 =
        // 142.
        if (trContentHash == null) {
            trContentHashLength = 0;
        } else {
            trContentHashLength = trContentHash.length;
        }
        // AAID(9 bytes), version+mode+alg(5 bytes), nonce, final challenge, tr content hash, keyId, counter(4 bytes)
        return (short) ((2 + 2 + 9) + (2 + 2 + 5)
                + (2 + 2 + authnrNonce.length) + (2 + 2 + finalChallenge.length) + (2 + 2 + trContentHashLength)
                + (2 + 2 + keyId.length) + (2 + 2 + 4));
    }

    /**
     * 인코딩에 필요한 필드들이 설정되어 있는지 확인하고, 누락된 경우 예외객체를 통해 알린다.
     *
     * @throws AuthException
     */
    private void checkFieldExistence()
            throws AuthException {
        // Only the length is checked, so any 9-byte array passes whatever its content.
        if ((AAID == null) || (AAID.length != 9)) { // syntax만 분석한다.
            throw new AuthException("AAID가 없거나 길이가 9가 아님");
        }
        if (authenticatorVersion == null) {
            throw new AuthException("AuthenticatorVersion 값이 없음");
        }
        if (authenticationMode == null) {
            throw new AuthException("AuthenticationMode 값이 없음");
        }
        if (signatureAlgAndEncoding == null) {
            throw new AuthException("SignatureAlgAndEncoding 값이 없음");
        }
        if (authnrNonce == null) {
            throw new AuthException("AUTHENTICATOR_NONCE가 없음");
        }
        if (finalChallenge == null) {
            throw new AuthException("FINAL_CHALLENGE가 없음");
        }
        if (keyId == null) {
            throw new AuthException("KeyID가 없음");
        }
        if (signCounter == null) {
            throw new AuthException("Signature Counter가 없음");
        }
    }

    /**
     * Encode a AuthAssertion Object to byte[]
     *
     * @return the byte array of AuthAssertion
     */
    public byte[] encode()
            throws AuthException {
        // Computing the size first also runs every field check, so a missing or inconsistent field
        // fails before any byte is written. encode_SignedData repeats the same checks.
        int pos = 0;
        byte[] buffer = null;

        /*
         * AuthAssertion 영역의 전체 길이를 계산한다. (Tag와 Length를 포함한 TLV 크기를 구하려면 calcTLVSize() 메소드 참고)
         */
        short length = calcVSize_AuthAssertion();

        /*
         * buffer 공간을 할당하고 채운다.
         */
        buffer = new byte[4 + length];

        /*
         * Tag (0x3E02)
         */
        TLVHelper.setTag(Registry.Tag_UAFV1_Auth_Assertion, buffer, pos);
        /*
         * Length
         */
        TLVHelper.setLength(length, buffer, pos + 2);

        pos += 4;

        /*
         * signData
         */
        byte[] signData = encode_SignedData();
        // signData already includes its own tag and length, so it is copied as-is and pos advances
        // by its full length.
        TLVHelper.setValue(signData, buffer, pos);
        pos += signData.length;

        /*
         * signature (0x2E06)
         */
        TLVHelper.setTag(Registry.Tag_Signature, buffer, pos);
        TLVHelper.setLength((short) signature.length, buffer, pos + 2);
        TLVHelper.setValue(signature, buffer, pos + 4);

        pos += 4 + signature.length;

        /*
         * pos 같지 않으면 길이 계산 문제 발생 후 종료
         */
        if (pos != buffer.length) {
            // This is reached only when the size calculation and the writes above disagree, for
            // example after a field is added to one but not the other.
            throw new AuthException("AuthAssertion TLV 버퍼 크기와 모든 요소 인코딩 크기 합이 서로 다름");
        }

        return buffer;
    }

    /**
     * Encode a SignedData of AuthAssertion Object to byte[]
     *
     * @return the byte array of SignedData
     */
    public byte[] encode_SignedData()
            throws AuthException {
        // The returned bytes include the SignedData tag and length. The same array is embedded
        // unchanged by encode.
        int pos = 0;
        byte[] buffer = null;

        /*
         * SignedData 영역의 Value 길이를 계산한다. (Tag와 Length 제외)
         */
        short length = calcVSize_SignedData();

        /*
         * buffer 공간을 할당하고 채운다.
         */
        buffer = new byte[4 + length];

        /*
         * Tag (0x3E04)
         */
        TLVHelper.setTag(Registry.Tag_UAFV1_Signed_Data, buffer, pos);
        /*
         * Length
         */
        TLVHelper.setLength(length, buffer, pos + 2);

        pos += 4;

        /*
         * AAID (0x2E0B)
         */
        TLVHelper.setTag(Registry.Tag_AAID, buffer, pos);
        TLVHelper.setLength((short) AAID.length, buffer, pos + 2);
        TLVHelper.setValue(AAID, buffer, pos + 4);
        pos += 4 + AAID.length;

        /*
         * Authenticator Version (0x2E0E)
         */
        TLVHelper.setTag(Registry.Tag_Assertion_Info, buffer, pos);
        // Version, mode and algorithm share one TLV of 2 + 1 + 2 = 5 value bytes. The mode byte
        // sits at pos+6 and the algorithm at pos+7. authenticatorVersion.BYTES is the static
        // Short.BYTES (2), not a property of the stored value.
        TLVHelper.setLength((short) 5, buffer, pos + 2); // Version 2 bytes, auth mode 1 byte, sign alg 2 bytes 영역의
        // 크기
        TLVHelper.setShortValue(authenticatorVersion, buffer, pos + 4);

        /*
         * Authentication Mode
         */
        buffer[pos + 4 + authenticatorVersion.BYTES] = authenticationMode;
        /*
         * Signature Algorithm and Encoding
         */
        TLVHelper.setShortValue(signatureAlgAndEncoding,
                buffer, pos + 4
                        + authenticatorVersion.BYTES + 1);

        // This advances by 9, which matches the (2 + 2 + 5) term in calcVSize_SignedData.
        pos += 4 + authenticatorVersion.BYTES + 1 + signatureAlgAndEncoding.BYTES;

        /*
         * Authenticator nonce (0x2E0F)
         */
        TLVHelper.setTag(Registry.Tag_Authenticator_Nonce, buffer, pos);
        TLVHelper.setLength((short) authnrNonce.length, buffer, pos + 2);
        TLVHelper.setValue(authnrNonce, buffer, pos + 4);
        pos += 4 + authnrNonce.length;

        /*
         * Final Challenge (0x2E0A)
         */
        TLVHelper.setTag(Registry.Tag_Final_Challenge, buffer, pos);
        TLVHelper.setLength((short) finalChallenge.length, buffer, pos + 2);
        TLVHelper.setValue(finalChallenge, buffer, pos + 4);
        pos += 4 + finalChallenge.length;

        /*
         * Transaction Content Hash (0x2E10)
         */
        TLVHelper.setTag(Registry.Tag_Transaction_Content_Hash, buffer, pos);
        // A null hash still writes the tag with length 0, so the TLV is present but empty. This
        // must stay in step with the 4 bytes counted for it in calcVSize_SignedData.
        if (trContentHash == null) {
            TLVHelper.setLength((short) 0, buffer, pos + 2);
        } else {
            TLVHelper.setLength((short) trContentHash.length, buffer, pos + 2);
            TLVHelper.setValue(trContentHash, buffer, pos + 4);
        }
        if (trContentHash == null) {
            pos += 4;
        } else {
            pos += 4 + trContentHash.length;
        }

        /*
         * KeyID (0x2E09)
         */
        TLVHelper.setTag(Registry.Tag_KeyId, buffer, pos);
        TLVHelper.setLength((short) keyId.length, buffer, pos + 2);
        TLVHelper.setValue(keyId, buffer, pos + 4);
        pos += 4 + keyId.length;

        /*
         * Signature Counter (0x2E0D)
         */
        TLVHelper.setTag(Registry.Tag_Counters, buffer, pos);
        // signCounter.BYTES is Integer.BYTES, so the counter TLV is always 4 + 4 bytes.
        TLVHelper.setLength((short) signCounter.BYTES, buffer, pos + 2);
        TLVHelper.setIntValue(signCounter, buffer, pos + 4);
        pos += 4 + signCounter.BYTES;

        /*
         * pos 같지 않으면 길이 계산 문제 발생 후 종료
         */
        if (pos != buffer.length) {
            throw new AuthException("SignedData TLV 버퍼 크기와 모든 요소 인코딩 크기 합이 서로 다름");
        }

        return buffer;
    }

    /**
     * 두 AuthAssertion 객체의 필드 값들이 모두 같은지 비교한다.
     * @param compare 비교 대상
     * @return 모든 필드가 같으면 true
     */
    public boolean equal(AuthAssertion compare) {
        // signedData is not compared, so two assertions that differ only there count as equal.
        if (compare == null) {
            return false;
        }
        if (FIDODebug.equal(AAID, compare.getAAID()) == false) {
            return false;
        }
        if (FIDODebug.equal(authenticationMode, compare.getAuthenticationMode()) == false) {
            return false;
        }
        if (FIDODebug.equal(authenticatorVersion, compare.getAuthenticatorVersion()) == false) {
            return false;
        }
        if (FIDODebug.equal(authnrNonce, compare.getAuthnrNonce()) == false) {
            return false;
        }
        if (FIDODebug.equal(finalChallenge, compare.getFinalChallenge()) == false) {
            return false;
        }
        if (FIDODebug.equal(keyId, compare.getKeyId()) == false) {
            return false;
        }
        if (FIDODebug.equal(signature, compare.getSignature()) == false) {
            return false;
        }
        if (FIDODebug.equal(signatureAlgAndEncoding, compare.getSignatureAlgAndEncoding()) == false) {
            return false;
        }
        if (FIDODebug.equal(signCounter, compare.getSignCounter()) == false) {
            return false;
        }
        if (FIDODebug.equal(trContentHash, compare.getTrContentHash()) == false) {
            return false;
        }
        return true;
    }

    /**
     * GETTER
     * @return the AAID
     */
    public byte[] getAAID() {
        return AAID;
    }

    public Byte getAuthenticationMode() {
        return authenticationMode;
    }

    public Short getAuthenticatorVersion() {
        return authenticatorVersion;
    }

    public byte[] getAuthnrNonce() {
        return authnrNonce;
    }

    public byte[] getFinalChallenge() {
        return finalChallenge;
    }

    public byte[] getKeyId() {
        return keyId;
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

    public byte[] getSignedData() {
        return signedData;
    }

    public byte[] getTrContentHash() {
        return trContentHash;
    }

    /**
     * SETTER
     * @param AAID the AAID to set
     */
    public void setAAID(byte[] AAID) {
        this.AAID = AAID;
    }

    public void setAuthenticationMode(Byte authenticationMode) {
        this.authenticationMode = authenticationMode;
    }

    /**
     * @param authenticatorVersion the authenticatorVersion to set
     */
    public void setAuthenticatorVersion(Short authenticatorVersion) {
        this.authenticatorVersion = authenticatorVersion;
    }

    public void setAuthnrNonce(byte[] authnrNonce) {
        this.authnrNonce = authnrNonce;
    }

    public void setFinalChallenge(byte[] finalChallenge) {
        this.finalChallenge = finalChallenge;
    }

    public void setKeyId(byte[] keyId) {
        this.keyId = keyId;
    }

    /**
     * @param signature the signature to set
     */
    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public void setSignatureAlgAndEncoding(Short signatureAlgAndEncoding) {
        this.signatureAlgAndEncoding = signatureAlgAndEncoding;
    }

    public void setSignCounter(Integer signCounter) {
        this.signCounter = signCounter;
    }

    /**
     * encode and encode_SignedData never read this field. They rebuild the signed data from the
     * individual fields.
     */
    void setSignedData(byte[] signedData) {
        this.signedData = signedData;
    }

    public void setTrContentHash(byte[] trContentHash) {
        this.trContentHash = trContentHash;
    }

    @Override
    public String toString() {
        // Arrays.toString prints a null array as "null", so this also works on a partly filled
        // object.
        StringBuilder retBuf = new StringBuilder("AuthAssertion [AAID=");
        retBuf.append(Arrays.toString(AAID)).append(", authenticatorVersion=").append(authenticatorVersion)
                .append(", authenticationMode=").append(authenticationMode).append(", signatureAlgAndEncoding=")
                .append(signatureAlgAndEncoding).append(", authnrNonce=").append(Arrays.toString(authnrNonce))
                .append(", finalChallenge=").append(Arrays.toString(finalChallenge)).append(", trContentHash=")
                .append(Arrays.toString(trContentHash)).append(", keyId=").append(Arrays.toString(keyId))
                .append(", signCounter=").append(signCounter).append(", signature=").append(Arrays.toString(signature))
                .append(", signedData=").append(Arrays.toString(signedData)).append("]");
        return retBuf.toString();
    }

}
