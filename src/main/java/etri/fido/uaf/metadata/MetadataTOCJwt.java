package etri.fido.uaf.metadata;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import etri.fido.uaf.auth.crypto.CryptoCommon;
import etri.fido.uaf.auth.crypto.CryptoHelper;
import etri.fido.uaf.auth.crypto.ETRICertPathValidator;
import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.util.Base64Helper;
import etri.fido.uaf.util.Base64URLHelper;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;

/**
 * Metadata TOC (JWT, ES256) 를 복호화하고 인증서 체인과 서명을 검증한다.
 */
public class MetadataTOCJwt {
	private MetadataTOCPayload payload;
	private String[] rootCerts;

	/**
	 * @param rootCerts 헤더의 x5c 인증서 체인을 검증할 신뢰 루트 인증서들 (Base64 DER)
	 */
	public void setRootCertificates(String[] rootCerts) {
		this.rootCerts = rootCerts;
	}

	/**
	 * 헤더의 x5c 인증서 체인을 신뢰 루트 인증서로 검증하고, 첫번째 x5c 인증서 공개키로 서명을 검증하고 payload 를 보관한다.
	 * @param jwt header.payload.signature
	 * @throws UAFException 형식이 잘못되었거나, 인증서 체인을 신뢰할 수 없거나, 서명이 맞지 않을 때
	 */
	public void process(String jwt) throws UAFException {
		// A null JWT counts as zero parts. split drops trailing empty strings, so "a.b." also has
		// too few parts.
		String[] parts = (jwt == null) ? new String[0] : jwt.split("\\.");
		if (parts.length != 3) {
			throw new UAFException(1400, "Malformed metadata TOC");
		}
		boolean verified;
		try {
			// A missing or empty x5c, or any decoding error, ends in the catch below as code 1400,
			// not 1498.
			JsonObject header = JsonParser.parseString(new String(Base64URLHelper.decode(parts[0]), StandardCharsets.UTF_8)).getAsJsonObject();
			JsonArray x5c = header.getAsJsonArray("x5c");
			byte[][] chain = new byte[x5c.size()][];
			for (int i = 0; i < chain.length; i++) {
				chain[i] = Base64Helper.decode(x5c.get(i).getAsString());
			}
			PublicKey publicKey = CryptoHelper.getX509Certificate(chain[0]).getPublicKey();
			// The signature covers the Base64URL text of header and payload joined by a dot, not
			// the decoded JSON.
			byte[] signedData = (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
			// Short-circuit: the signature is checked only when the chain reaches a trusted root.
			// It is checked as raw r|s with the key of the first x5c certificate.
			verified = new ETRICertPathValidator().validate(rootCerts, chain)
					&& CryptoCommon.verify_SECP256R1_ECDSA_SHA256_RAW_Signature(signedData, Base64URLHelper.decode(parts[2]), publicKey);
			// The payload is replaced only after both checks pass. A failed call leaves any
			// earlier payload in place.
			if (verified) {
				payload = MetadataTOCPayload.fromJSON(new String(Base64URLHelper.decode(parts[1]), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			throw new UAFException(1400, "Malformed metadata TOC: " + e.getMessage());
		}
		if (!verified) {
			throw new UAFException(1498, "Metadata TOC certificate chain or signature verification failed");
		}
	}

	public MetadataTOCPayload getPayload() {
		return payload;
	}
}
