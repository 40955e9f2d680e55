/*
 * STAND-IN for the FIDO metadata service that MetadataService and MetadataTOCJwt fetch from.
 * It is not that service: a small HTTPS server on the loopback address, on the JDK alone,
 * for the project's tests. At start it builds, from the statement files of a folder:
 *   - the metadata TOC at /rpserver/getMetaDataTOC.jspx: a JWT signed ES256 (JOSE r|s) with
 *     the key of toc.p12, whose self-signed certificate is the header's x5c; its payload lists
 *     one entry per statement: aaid, url (to this server) and
 *     hash = base64url(SHA-256(the base64url text served at that url));
 *   - each statement, base64url-encoded, at /metadata/<file name>.
 * Usage: java MdsServer.java <port> <folder holding tls.p12 and toc.p12> <password> <statements folder>
 * run.sh beside this file makes the keys with keytool, starts it, runs a command and stops it.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MdsServer {
	private static final Pattern AAID = Pattern.compile("\"aaid\"\\s*:\\s*\"([^\"]+)\"");

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		char[] password = args[2].toCharArray();
		KeyStore tls = load(new File(args[1], "tls.p12"), password);
		KeyStore toc = load(new File(args[1], "toc.p12"), password);
		String base = "https://127.0.0.1:" + port;

		Map<String, byte[]> pages = new HashMap<>();
		StringBuilder entries = new StringBuilder();
		File[] files = new File(args[3]).listFiles((dir, name) -> name.endsWith(".json"));
		Arrays.sort(files);
		for (File file : files) {
			String statement = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			Matcher aaid = AAID.matcher(statement);
			if (!aaid.find()) {
				throw new IllegalArgumentException("no aaid in " + file);
			}
			String encoded = base64url(statement.getBytes(StandardCharsets.UTF_8));
			String path = "/metadata/" + file.getName();
			pages.put(path, encoded.getBytes(StandardCharsets.US_ASCII));
			String hash = base64url(MessageDigest.getInstance("SHA-256").digest(encoded.getBytes(StandardCharsets.US_ASCII)));
			entries.append(entries.length() == 0 ? "" : ",")
					.append("{\"aaid\":\"").append(aaid.group(1)).append("\",\"hash\":\"").append(hash)
					.append("\",\"url\":\"").append(base).append(path).append("\"}");
		}

		String header = "{\"alg\":\"ES256\",\"typ\":\"JWT\",\"x5c\":[\""
				+ Base64.getEncoder().encodeToString(toc.getCertificate("toc").getEncoded()) + "\"]}";
		String payload = "{\"no\":1,\"nextUpdate\":\"" + LocalDate.now().plusDays(30) + "\",\"entries\":[" + entries + "]}";
		String signingInput = base64url(header.getBytes(StandardCharsets.UTF_8)) + "." + base64url(payload.getBytes(StandardCharsets.UTF_8));
		Signature es256 = Signature.getInstance("SHA256withECDSAinP1363Format");
		es256.initSign((PrivateKey) toc.getKey("toc", password));
		es256.update(signingInput.getBytes(StandardCharsets.US_ASCII));
		pages.put("/rpserver/getMetaDataTOC.jspx", (signingInput + "." + base64url(es256.sign())).getBytes(StandardCharsets.US_ASCII));

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(tls, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			byte[] body = pages.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		server.start();
		System.out.println("MDS stand-in listening on " + base + " with " + files.length + " statements");
	}

	private static KeyStore load(File file, char[] password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			keyStore.load(in, password);
		}
		return keyStore;
	}

	private static String base64url(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}
}
