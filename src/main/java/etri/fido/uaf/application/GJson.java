/*
 * Shared Gson and logger for the package. The Gson skips final and transient fields, which keeps
 * UAFContext's transient rpc and fidoc objects out of its JSON.
 */
package etri.fido.uaf.application;

import java.lang.reflect.Modifier;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GJson {
	@Expose
	public final static Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL | Modifier.TRANSIENT).create(); 
	
	
	
	public final static  Logger LOGGER = LoggerFactory.getLogger("UAF Library");
	
}
