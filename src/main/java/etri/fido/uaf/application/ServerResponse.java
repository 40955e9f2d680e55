/*
 * Server reply with a status code, description, optional tokens, location, post data and a new UAF
 * request, converted to and from JSON with the shared Gson.
 */
package etri.fido.uaf.application;

import java.util.ArrayList;
import java.util.Arrays;

public class ServerResponse {
	private int statusCode;
	private String description;
	private Token[] additionalTokens = null;
	private String location;
	private String postData;
	private String newUAFRequest;

	public int getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String toJSON () {
		return GJson.gson.toJson(this);
	}
	
	/**
	 * Unlike the other fromJSON methods here, this one does not wrap a JsonSyntaxException, so it
	 * reaches the caller unchanged.
	 */
	public static ServerResponse fromJSON(String val) {
		ServerResponse response = GJson.gson.fromJson(val, ServerResponse.class);

		return response;
	}
	public Token[] getAdditionalTokens() {
		return additionalTokens;
	}
	public void setAdditionalTokens(Token[] additionalTokens) {
		this.additionalTokens = additionalTokens;
	}
	
	// keeps the runtime component type of os so the result can be cast back
	private Object[] addObject(Object o, Object[] os) {
		ArrayList<Object> list = new ArrayList<Object>(Arrays.asList(os));
		list.add(o);
		return list.toArray(Arrays.copyOf(os, list.size()));
	}
	
	/**
	 * Appends one token. A null array becomes a one-element array; otherwise addObject copies into
	 * an array one longer, so three calls give length 3 and each call copies all earlier tokens.
	 * Despite the set prefix, earlier tokens are kept, while setAdditionalTokens replaces the
	 * whole array.
	 */
	public void setAdditionalToken(Token additionalToken) {
		if (additionalTokens == null) {
			additionalTokens = new Token[1];
			additionalTokens[0] = additionalToken;
		} else {
			additionalTokens = (Token[]) addObject(additionalToken, additionalTokens);
		}
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getPostData() {
		return postData;
	}
	public void setPostData(String postData) {
		this.postData = postData;
	}
	public String getNewUAFRequest() {
		return newUAFRequest;
	}
	public void setNewUAFRequest(String newUAFRequest) {
		this.newUAFRequest = newUAFRequest;
	}
}
