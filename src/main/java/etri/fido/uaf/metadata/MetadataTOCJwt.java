package etri.fido.uaf.metadata;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import etri.fido.uaf.auth.crypto.CryptoCommon;
import etri.fido.uaf.auth.crypto.CryptoHelper;
import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.util.Base64Helper;
import etri.fido.uaf.util.Base64URLHelper;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;

/**
 * Metadata TOC (JWT, ES256) 를 복호화하고 서명을 검증한다.
 */
public class MetadataTOCJwt {
	private MetadataTOCPayload payload;

	/**
	 * 헤더의 첫번째 x5c 인증서 공개키로 서명을 검증하고 payload 를 보관한다.
	 * @param jwt header.payload.signature
	 * @throws UAFException 형식이 잘못되었거나 서명이 맞지 않을 때
	 */
	public void process(String jwt) throws UAFException {
		String[] parts = (jwt == null) ? new String[0] : jwt.split("\\.");
		if (parts.length != 3) {
			throw new UAFException(1400, "Malformed metadata TOC");
		}
		boolean verified;
		try {
			JsonObject header = JsonParser.parseString(new String(Base64URLHelper.decode(parts[0]), StandardCharsets.UTF_8)).getAsJsonObject();
			String x5c = header.getAsJsonArray("x5c").get(0).getAsString();
			PublicKey publicKey = CryptoHelper.getX509Certificate(Base64Helper.decode(x5c)).getPublicKey();
			byte[] signedData = (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
			verified = CryptoCommon.verify_SECP256R1_ECDSA_SHA256_RAW_Signature(signedData, Base64URLHelper.decode(parts[2]), publicKey);
			if (verified) {
				payload = MetadataTOCPayload.fromJSON(new String(Base64URLHelper.decode(parts[1]), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			throw new UAFException(1400, "Malformed metadata TOC: " + e.getMessage());
		}
		if (!verified) {
			throw new UAFException(1498, "Metadata TOC signature verification failed");
		}
	}

	public MetadataTOCPayload getPayload() {
		return payload;
	}
}
