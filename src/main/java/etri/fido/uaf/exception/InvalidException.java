/*
 * Validation exception carrying a negative error code. Its message is the code's name, followed by
 * " : " and the class name when one is given. For example, code -13 with MetadataStatement gives
 * "JSON_SYNTAX_ERROR : etri.fido.uaf.metadata.MetadataStatement".
 */
package etri.fido.uaf.exception;

/**
 * validate() 및 fromJSON()에서 필드 값이 규격에 맞지 않을 때 발생하는 예외
 */
public class InvalidException extends Exception {
	private static final long serialVersionUID = -4790853140284212521L;

	private final int code;

	public InvalidException(int code) {
		this(code, null);
	}

	public InvalidException(int code, String className) {
		super(getErrorName(code) + (className == null ? "" : " : " + className));
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static String getErrorName(int code) {
		switch (code) {
		case -8:
			return "FIELD_IS_EMPTY";
		case -9:
			return "FIELD_IS_MISSING";
		case -10:
			return "FIELD_IS_NULL";
		case -11:
			return "FIELD_IS_INVALIDAL_SIZE";
		case -12:
			return "FIELD_IS_INVALID_VALUE";
		case -13:
			return "JSON_SYNTAX_ERROR";
		// An unknown code such as -20 becomes "INVALID (-20)".
		default:
			return "INVALID (" + code + ")";
		}
	}
}
