package etri.fido.uaf.application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

/*	
		UAF Context 클래스

		RP 측 정보(rpContext)와 FIDO 공용 정보(fidoContext)를 각각 JSON 문자열로 담는다.
*/
public class UAFContext {
	
	/**rpContext 필드는 지불사명, 상거래 종류 등에 따라 정책에 따라 다를 수 있는 필드이다. */
	private String rpContext; 
	
	/** fidoContext 필드는 UAF 환경의 정책 및 사업등에 따라 공용으로 사용되는 필드이다. */
	private String fidoContext;
	
	/**
	 * Transient, so neither GJson.gson nor the local Gson in fromJSON writes these fields. They
	 * start as empty objects, so the getters return null only after a null is set or parsed.
	 */
	transient private RpContext rpc = new RpContext(); 
	transient private FidoContext fidoc = new FidoContext();
	
	/**
	 * Parses the outer wrapper first, then decodes each nested string into rpc and fidoc. A nested
	 * string that is absent leaves the current object unchanged. rpc is replaced before
	 * fidoContext is parsed, so a fidoContext error still leaves the new rpc in place. The encoded
	 * fields of this object are not updated here.
	 */
	public void fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder()
				  .setPrettyPrinting()
				  .create();
		UAFContext uafContext = null;
		try {
			uafContext = gson.fromJson(json, UAFContext.class);
		} catch(JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		// Gson returns null for null or empty input, so that input is reported as malformed.
		if(uafContext == null) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		if(uafContext.getRpContextEncoded() != null)
		{
			try {
				this.rpc = RpContext.fromJSON(uafContext.getRpContextEncoded());
			}catch(Exception e ) {
				throw new Exception("rpContext JSON 문자열에 오류가 있음", e);
			}
		}
		if(uafContext.getFidoContextEncoded() != null)
		{
			try {
				this.fidoc = FidoContext.fromJSON(uafContext.getFidoContextEncoded());
			}catch(Exception e ) {
				throw new Exception("fidoContext JSON 문자열에 오류가 있음", e);
			}
		}
	}
	
	/**
	 * Re-encodes each object only when it is non-null and non-empty. Otherwise the encoded string
	 * already held is written unchanged.
	 */
	public String toJSON() {
		if(rpc != null) {
			if(!rpc.isEmpty())
				this.rpContext = rpc.toJSON();
		}
		if(fidoc != null) {
			if(!fidoc.isEmpty())
				this.fidoContext = fidoc.toJSON();
		}
		
		return GJson.gson.toJson(this);
	}
	
	public String getRpContextEncoded() {
		return rpContext;
	}
	
	public RpContext getRpContext() {
		return rpc;
	}

	public void setRpContext(RpContext rpContext) {
		this.rpc = rpContext;
	}
	
	public String getFidoContextEncoded() {
		return fidoContext;
	}

	public FidoContext getFidoContext() {
		return fidoc;
	}
	
	public void setFidoContext(FidoContext fidoContext) {
		this.fidoc = fidoContext;
	}
}
