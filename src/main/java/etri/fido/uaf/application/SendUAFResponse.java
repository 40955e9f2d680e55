/*
 * Pairs a UAF response string with a context string and serializes both through the shared Gson.
 * getOperation reads the op out of the response string by walking a generic JSON tree.
 */
package etri.fido.uaf.application;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

//request message for sendUAFResponse(SendUAFResponse clientInput)
public class SendUAFResponse {

	private String uafResponse;
	private String context;
	
	public String getContext() {
		return context;
	}

	public String getUafResponse() {
		return uafResponse;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public void setUafResponse(String uafResponse) {
		this.uafResponse = uafResponse;
	}
	
	/**
	 * Expects uafResponse to be a JSON array whose first element is an object with header.op; for
	 * [{"header":{"op":"Reg"}}] it returns Reg. A non-array value, an empty array, or a missing
	 * header or op field makes this throw an unchecked exception.
	 */
	public String getOperation() {
		JsonParser parser = new JsonParser();
		JsonElement element = parser.parse(uafResponse);
		JsonElement element2 = element.getAsJsonArray().get(0);
		JsonObject jobj = element2.getAsJsonObject(); 
		JsonObject headerObj = jobj.getAsJsonObject("header");
		String op = headerObj.get("op").getAsString();		
		
		return op;
	}
	
	public String toJSON () {
		return GJson.gson.toJson(this);
	}
	
	public static SendUAFResponse fromJSON(String json) throws Exception {
		SendUAFResponse response = null;
		
		try {
			response = GJson.gson.fromJson(json, SendUAFResponse.class);
		} catch(JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		
		return response;
	}
	
	@Override
	public String toString() {
		return "SendUAFResponse [uafResponse=" + uafResponse + ", context=" + context + "]";
	}
}
