/*
 * Holds ten string fields of service-side data and converts them to and from JSON with the shared
 * GJson Gson. UAFContext calls isEmpty before embedding this object's JSON, so that method decides
 * whether the data is sent at all.
 */
package etri.fido.uaf.application;

import com.google.gson.JsonSyntaxException;

//서비스와 관련된 응용 컨텍스트
public class RpContext {
	 
	private String deviceId;
	private String userName;
    private String accountId;
	private String registrationData;
	private String transactionText;
	private String authType;
	private String cardMemberId;
	private String companyCode;
	private String defaultFpYn;
	private String authenticator;
	
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getRegistrationData() {
		return registrationData;
	}
	public void setRegistrationData(String registrationData) {
		this.registrationData = registrationData;
	}
	
	public String getTransactionText() {
		return transactionText;
	}
	public void setTransactionText(String transactionText) {
		this.transactionText = transactionText;
	}
	
	public String getAuthType() {
		return authType;
	}
	public void setAuthType(String authType) {
		this.authType = authType;
	}
	
	public String getCardMemberId() {
		return cardMemberId;
	}
	public void setCardMemberId(String cardMemberId) {
		this.cardMemberId = cardMemberId;
	}
	
	public String getCompanyCode() {
		return companyCode;
	}
	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}
	
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	
	public String getDefaultFpYn() {
		return defaultFpYn;
	}
	public void setDefaultFpYn(String defaultFpYn) {
		this.defaultFpYn = defaultFpYn;
	}
	
	public String getAuthenticator() {
		return authenticator;
	}
	public void setAuthenticator(String authenticator) {
		this.authenticator = authenticator;
	}

	/**
	 * Static factory. A JsonSyntaxException is turned into a plain Exception with a fixed message
	 * and without the original cause, so callers see only that parsing failed.
	 */
	public static RpContext fromJSON(String json) throws Exception {
		RpContext rpContext = null;
		try {
			rpContext = GJson.gson.fromJson(json, RpContext.class);
		} catch (JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		return rpContext;
	}
	
	/**
	 * Looks at four fields only: deviceId, userName, registrationData and transactionText. An
	 * object whose only set field is, for example, accountId or authenticator returns true, and
	 * UAFContext.toJSON then leaves its JSON out; widening this check changes what gets sent.
	 */
	public boolean isEmpty() {
		if (  (this.deviceId != null) ||  (this.userName != null) || (this.registrationData != null) || (this.transactionText != null ) )
			return false;
		else 
			return true;
	}
	
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
}
