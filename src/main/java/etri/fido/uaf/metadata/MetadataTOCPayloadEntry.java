package etri.fido.uaf.metadata;

/**
 * Metadata TOC 의 한 항목: 인증장치 AAID, Metadata Statement 의 url 과 그 해시
 */
public class MetadataTOCPayloadEntry {
	private String aaid;
	private String hash; // base64url(SHA-256(url 에서 받은 base64url 문자열))
	private String url;

	public String getAaid() {
		return aaid;
	}
	public String getHash() {
		return hash;
	}
	public String getUrl() {
		return url;
	}
}
