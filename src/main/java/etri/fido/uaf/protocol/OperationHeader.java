/*
 * Header of a UAF message, holding the protocol version, the operation name, the appID, server
 * data and optional extensions, converted to and from plain JSON with Util.gson. fromJSON parses
 * into a temporary instance and copies its fields. Malformed JSON maps to InvalidException -13,
 * and input that gson turns into null maps to -10. validate requires a version and a non-empty op,
 * while appID and serverData are optional and only size-bounded.
 */
package etri.fido.uaf.protocol;

import com.google.gson.JsonSyntaxException;

import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.util.ObjectCheck;
import etri.fido.uaf.util.UAFArray;
import etri.fido.uaf.util.Util;

import java.io.Serializable;

public class OperationHeader implements UAFObject, Serializable {
	
	private static final long serialVersionUID = -2843579500010241462L;


	private Version upv;
	private String op;
	private String appID;
	private String serverData;
	
	private Extension[] exts;
	
	//final
	private final int appIDSize = 512;
	private final int serverDataSize = 1536;
	
	
	public OperationHeader() {
		// A new header starts with a default Version, so validate finds one unless setVersion
		// replaces it.
		upv = new Version();
	}
	
	public Extension[] getExtensions() {
		return exts;
	}
	
	public void setExtensions(Extension[] val) {
		exts = val;
	}
	
	public void addExtension(Extension ext) {
		if (exts == null) {
			exts = new Extension[1];
			exts[0] = ext;
		} else {
			// The first extension creates a one-element array; later ones go through
			// UAFArray.addObject, whose returned array replaces exts.
			exts = (Extension[]) UAFArray.addObject(ext, exts);
		}
	}

	@Override
	public String toJSON() {	
		return Util.gson.toJson(this);
	}
	
	public void setAppID(String val) {
		appID = val;
	}
	
	public String getAppID() {
		return appID;
	}
    
	@Override
	public void fromJSON(String val) throws InvalidException  {
		OperationHeader h = null;
		try {
			h = Util.gson.fromJson(val, this.getClass());
		} catch (JsonSyntaxException e) {
			throw new InvalidException(-13);
		}
		// gson returns null for empty input instead of throwing, so that case is caught here.
		if (h == null) {
			throw new InvalidException(-10);
		}
		this.upv = h.getVersion();
		this.op = h.getOp();
		this.appID = h.getAppID();
		this.serverData = h.getServerData();
		this.exts = h.getExtensions();
	}
	
	public String getOp() {
		return op;
	}

	public void setOp(String val) {
		op = val;
	}

	public String getServerData() {
		return serverData;
	}

	public void setServerData(String val) {
		serverData = val;
	}
	
	public Version getVersion() {
		return upv;
	}
	
	public void setVersion(Version val) {
		upv = val;
	}
	
	@Override
	public void validate() throws InvalidException {
		ObjectCheck oc = new ObjectCheck(this.getClass().getName());
		
		//uaf version		
		oc.setObject(upv);
		oc.nullCheck();
		upv.validate();		
		
		oc.setObject(op);
		oc.nullCheck();
		oc.emptyCheck();
		
		oc.setObject(appID);
		// The 512 and 1536 size limits apply only when appID or serverData is present.
		if (appID != null)
			oc.bufferMaxCheck(appIDSize);

		oc.setObject(serverData);
		if (serverData != null)
			oc.bufferMaxCheck(serverDataSize);
	}
	
}
