package etri.fido.uaf.metadata;

import etri.fido.uaf.auth.crypto.CryptoHelper;
import etri.fido.uaf.util.Base64URLHelper;
import etri.fido.uaf.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

/**
 * Metadata Service 에서 TOC 항목이 가리키는 Metadata Statement 들을 받아온다.
 */
public class MetadataService {
	private MetadataTOCPayloadEntry[] entries;

	/**
	 * HTTPS GET (JVM 의 trust store 로 서버 인증서를 검증)
	 * @param url
	 * @return 응답 본문
	 */
	public static String httpsGet(String url) throws Exception {
		HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			conn.disconnect();
		}
	}

	public void setPayloadEntry(MetadataTOCPayloadEntry[] entries) {
		this.entries = entries;
	}

	/**
	 * 각 항목의 url 에서 받은 문자열의 해시가 항목의 hash 와 같을 때만 Metadata Statement 로 복호화한다.
	 * 실패한 항목은 기록하고 건너뛴다.
	 * @return 받아온 Metadata Statement 들
	 */
	public MetadataStatement[] getMetadataStatement() {
		ArrayList<MetadataStatement> statements = new ArrayList<MetadataStatement>();
		for (MetadataTOCPayloadEntry entry : entries) {
			try {
				String encoded = httpsGet(entry.getUrl());
				String hash = Base64URLHelper.encodeToString(CryptoHelper.hashWithSHA256(encoded.getBytes(StandardCharsets.UTF_8)));
				if (!hash.equals(entry.getHash())) {
					Util.LOGGER.error("Metadata statement hash mismatched: " + entry.getAaid());
					continue;
				}
				statements.add(MetadataStatement.fromJSON(new String(Base64URLHelper.decode(encoded), StandardCharsets.UTF_8)));
			} catch (Exception e) {
				Util.LOGGER.error("Metadata statement (" + entry.getAaid() + "): " + e.getMessage());
			}
		}
		return statements.toArray(new MetadataStatement[statements.size()]);
	}
}
