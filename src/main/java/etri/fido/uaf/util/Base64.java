/*
 * Flag-driven wrapper over java.util.Base64. URL_SAFE picks the alphabet, NO_PADDING drops '=',
 * and output is broken into 76-character lines unless NO_WRAP is set. Decoding first keeps only
 * alphabet characters, which also strips '=', and then passes the rest to the JDK decoder.
 */
package etri.fido.uaf.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Base64 부호화/복호화 (java.util.Base64 기반)
 * <p>
 * 복호화는 알파벳 밖의 문자(공백, 줄바꿈 등)를 건너뛰고, 패딩이 없어도 받아들인다.
 */
public class Base64 {
	/**
	 * A value of 0 means the standard alphabet, with padding and line wrapping.
	 */
	public static final int DEFAULT = 0;
	public static final int NO_PADDING = 1;
	public static final int NO_WRAP = 2;
	public static final int URL_SAFE = 8;

	private static final int LINE_LENGTH = 76;

	public static byte[] decode(String input, int flags) {
		return decode(input.getBytes(StandardCharsets.US_ASCII), flags);
	}

	public static byte[] decode(byte[] input, int flags) {
		boolean urlSafe = (flags & URL_SAFE) != 0;
		byte[] clean = new byte[input.length];
		int n = 0;
		for (byte b : input) {
			if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
					|| (urlSafe ? (b == '-' || b == '_') : (b == '+' || b == '/'))) {
				clean[n++] = b;
			}
		}
		byte[] data = Arrays.copyOf(clean, n);
		// If filtering leaves a length that is 1 more than a multiple of 4, for example 5
		// characters, the JDK decoder throws IllegalArgumentException.
		return urlSafe ? java.util.Base64.getUrlDecoder().decode(data) : java.util.Base64.getDecoder().decode(data);
	}

	public static byte[] encode(byte[] input, int flags) {
		return encodeToString(input, flags).getBytes(StandardCharsets.US_ASCII);
	}

	public static String encodeToString(byte[] input, int flags) {
		java.util.Base64.Encoder encoder = (flags & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
		if ((flags & NO_PADDING) != 0) {
			encoder = encoder.withoutPadding();
		}
		String encoded = encoder.encodeToString(input);
		if ((flags & NO_WRAP) == 0) {
			// Inserts a newline after each full 76 characters that more text follows, so there is
			// no trailing newline. For example, 100 characters become 76, a newline, then 24.
			encoded = encoded.replaceAll("(.{" + LINE_LENGTH + "})(?=.)", "$1\n");
		}
		return encoded;
	}
}
