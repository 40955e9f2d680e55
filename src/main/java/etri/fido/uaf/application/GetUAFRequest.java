/*
 * Request holding an op, a previous request and a context as strings, converted to and from JSON.
 */
package etri.fido.uaf.application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

//request message for getUAFMessage(GetUAFRequest)
public class GetUAFRequest {

	private String op;
	private String previousRequest;
	private String context;
	
	public String getContext() {
		return context;
	}
	public String getOp() {
		return op;
	}
	public String getPreviousRequest() {
		return previousRequest;
	}
	public void setContext(String context) {
		this.context = context;
	}
	public void setOp(String op) {
		this.op = op;
	}
	public void setPreviousRequest(String previousRequest) {
		this.previousRequest = previousRequest;
	}
	
	public String toJSON () {
		return GJson.gson.toJson(this);
	}

	/**
	 * Builds its own Gson with pretty printing, which affects only output, so parsing here behaves
	 * like the shared instance for these non-final fields. A syntax error becomes a plain
	 * Exception without the original cause.
	 */
	public static GetUAFRequest fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder()
				  .setPrettyPrinting()
				  .create();
		GetUAFRequest request = null;
		
		try {
			request = gson.fromJson(json, GetUAFRequest.class);
		} catch(JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		
		return request;
	}
		
	@Override
	public String toString() {
		return "GetUAFRequest [op=" + op + ", previousRequest=" + previousRequest + ", context=" + context + "]";
	}	
}
