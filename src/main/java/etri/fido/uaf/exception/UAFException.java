package etri.fido.uaf.exception;

import etri.fido.uaf.application.StatusCode;

/**
 * UAF 메시지 처리 오류: UAF 상태 코드(StatusCode) 또는 -14(신뢰하지 않는 facet ID)를 담는다.
 */
public class UAFException extends Exception {
	private static final long serialVersionUID = 3371282505813853562L;

	public static final int FACETID_NOT_TRUSTED = -14;

	private final int code;

	public UAFException(int code) {
		this(code, null);
	}

	public UAFException(int code, String message) {
		super(message != null ? message
				: (code == FACETID_NOT_TRUSTED ? "Facet ID not trusted." : StatusCode.getStatusMessage(code)));
		this.code = code;
	}

	/**
	 * @return 서버가 응답으로 돌려줄 상태 코드
	 */
	public int getCode() {
		return code;
	}
}
