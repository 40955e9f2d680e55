package etri.fido.uaf.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {
	//Json 객체를 위한 gson, final 및 transient 필드는 직렬화에서 제외함
	@Expose
	public static final Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL | Modifier.TRANSIENT).create();
	//로깅을 위한 Logger
	public static final Logger LOGGER = LoggerFactory.getLogger("UAF Library");
}
