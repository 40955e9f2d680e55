/*
 * Carries operation-specific values as strings and converts them to and from JSON with the shared
 * GJson Gson. UAFContext embeds this JSON only when isEmpty reports that at least one field is
 * set.
 */
package etri.fido.uaf.application;

import com.google.gson.JsonSyntaxException;

public class FidoContext {
	// Operation-specific data
	private String channelBinding; // value of "channelBinding"
	private String transactionText; // value of "transactionText"
	private String policyID; // value of "policyID"
	private String userID; // value of "userID"
	private String deviceID; // value of "deviceID"
    private String samsungPayAuthenticator;
	
	/**
	 * Static factory that returns a new instance. A JsonSyntaxException is replaced by a plain
	 * Exception with a fixed message, and the original exception is not attached as its cause.
	 */
	public static FidoContext fromJSON(String json) throws Exception {
		FidoContext fidoContext = null;
		try {
			fidoContext = GJson.gson.fromJson(json, FidoContext.class);
		} catch (JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		return fidoContext;
	}
	
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
	
	public String getChannelBinding() {
		return channelBinding;
	}

	public void setChannelBinding(String channelBinding) {
		this.channelBinding = channelBinding;
	}

	public String getTransactionText() {
		return transactionText;
	}

	public void setTransactionText(String transactionText) {
		this.transactionText = transactionText;
	}

	public String getPolicyID() {
		return policyID;
	}

	public void setPolicyID(String policyID) {
		this.policyID = policyID;
	}

	
	
	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}
	
	

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	
	
	
	
	public String getSamsungPayAuthenticator() {
		return samsungPayAuthenticator;
	}

	public void setSamsungPayAuthenticator(String samsungPayAuthenticator) {
		this.samsungPayAuthenticator = samsungPayAuthenticator;
	}

	/**
	 * Checks all six fields and returns false if any is non-null, so an empty string still counts
	 * as a value. A new field must be added here too; otherwise an object holding only that field
	 * is treated as empty and dropped by UAFContext.toJSON.
	 */
	public boolean isEmpty() {
		if (  (this.userID != null) ||  (this.deviceID != null) || (this.policyID != null) || (this.transactionText != null )  || (this.channelBinding != null)  || ( this.samsungPayAuthenticator != null) ) 
			return false;
		else 
			return true;
	}
}
