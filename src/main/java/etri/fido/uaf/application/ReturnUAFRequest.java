/*
 * Result object holding a status code, a UAF request string, its op and an optional lifetime, with
 * JSON conversion through the shared Gson.
 */
package etri.fido.uaf.application;

import com.google.gson.JsonSyntaxException;

//getUAFMessage(GetUAFRequest getUAFRequest)의 리턴값

public class ReturnUAFRequest {
	/**
	 * Primitive long, so JSON input without statusCode parses as 0, the value of StatusCode.OK.
	 * toJSON always writes this field.
	 */
	private long statusCode;
	private String uafRequest;
	private String op;
	/**
	 * Boxed so it can be absent: null is omitted from JSON. setLifetimeMillis takes a primitive,
	 * so it can never reset the field to null.
	 */
	private Long lifetimeMillis;

	
	public Long getLifetimeMillis() {
		return lifetimeMillis;
	}

	public String getOp() {
		return op;
	}

	public long getStatusCode() {
		return statusCode;
	}

	public String getUafRequest() {
		return uafRequest;
	}

	public void setLifetimeMillis(long lifetimeMillis) {
		this.lifetimeMillis = lifetimeMillis;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public void setStatusCode(long statusCode) {
		this.statusCode = statusCode;
	}

	public void setUafRequest(String uafRequest) {
		this.uafRequest = uafRequest;
	}

	public static ReturnUAFRequest fromJSON(String json) throws Exception {
		ReturnUAFRequest request = null;
		
		try {
			request = GJson.gson.fromJson(json, ReturnUAFRequest.class);
		} catch(JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		
		return request;
	}
	
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
	
	@Override
	public String toString() {
		return "ReturnUAFRequest [statusCode=" + statusCode + ", uafRequest=" + uafRequest + ", op=" + op
				+ ", lifetimeMillis=" + lifetimeMillis + "]";
	}

	
}
