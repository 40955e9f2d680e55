/*
 * String constants: three operation names, each paired with a result name that appends _RESULT, a
 * completion-status name, field-name strings, and names under the ASM prefix.
 */
package etri.fido.uaf.application;

public class UAFDefine {

	public final static String UAFDiscover = "DISCOVER";
	public final static String UAFDiscoverRet = "DISCOVER_RESULT";
	
	public final static String UAFCheckPolicy = "CHECK_POLICY";
	public final static String UAFCheckPolicyRet = "CHECK_POLICY_RESULT";
	
	public final static String UAFOperation = "UAF_OPERATION";
	public final static String UAFOperationRet = "UAF_OPERATION_RESULT";
	public final static String UAFOperationCompletionStatus = "UAF_OPERATION_COMPLETION_STATUS";
	
	public final static String UAFIntentType = "UAFIntentType";
	public final static String UAFDiscoveryData = "discoveryData";

	public final static String UAFCommoneName = "componentName";
	public final static String UAFErrorCode = "errorCode";
	/**
	 * UAFMessage and ASMMessage share the value "message", so a comparison against either one
	 * matches both.
	 */
	public final static String UAFMessage = "message";
	public final static String UAFOrigin = "origin";
	public final static String UAFChannelBindings = "channelBindings";
	public final static String UAFResponseCode = "responseCode";
		
	/**
	 * Six ASM names. The value of ASMGetRegister is GetRegistrations, which differs from the
	 * constant's own name.
	 */
	public final static String ASMGetInfo = "GetInfo";
	public final static String ASMRegister = "Register";
	public final static String ASMAuthenticate = "Authenticate";
	public final static String ASMDeregister = "Deregister";
	public final static String ASMGetRegister = "GetRegistrations";
	public final static String ASMOpenSettings = "OpenSettings";

	public final static String ASMMessage = "message";
	
}
