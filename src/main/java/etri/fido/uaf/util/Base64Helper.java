/*
 * Static wrappers over the package's Base64 class: both decoders pass the DEFAULT flag, while both
 * encoders pass NO_WRAP.
 */
package etri.fido.uaf.util;

public class Base64Helper {
	public static byte[] decode(byte[] input){
		byte[] output = Base64.decode(input, Base64.DEFAULT);
		return output;		
	}

	public static byte[] decode(String input){
		byte[] output = Base64.decode(input, Base64.DEFAULT);
		return output;
	}
	
	public static byte[] encode(byte[] input){
		byte[] output = Base64.encode(input, Base64.NO_WRAP);
		return output;
	}

	public static String encodeToString(byte[] input){
		String output = Base64.encodeToString(input, Base64.NO_WRAP);
		return output;
	}
}
