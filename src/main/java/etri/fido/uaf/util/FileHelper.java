package etri.fido.uaf.util;

/**
 * 파일 입출력
 */
public class FileHelper {
	/**
	 * @param fileName
	 * @return 파일 내용, 읽지 못하면 null
	 */
	public static byte[] inputFile(String fileName) {
		return ETRICertificate.readFile(fileName);
	}

	/**
	 * @return 성공 여부
	 */
	public static boolean outputFile(byte[] contents, String fileName) {
		return ETRICertificate.writeFile(contents, fileName);
	}
}
