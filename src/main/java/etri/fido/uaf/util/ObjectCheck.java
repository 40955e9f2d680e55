/*
 * Holds one named field value and checks it on request: callers store the value with setObject,
 * then call whichever checks apply, and each failure throws InvalidException with a negative code
 * and the stored name. Apart from nullCheck, the value checks act only on a String (emptyCheck
 * also on a Short) and pass any other type, so nullCheck must run first if null should be
 * rejected.
 */
package etri.fido.uaf.util;

import etri.fido.uaf.exception.InvalidException;

public class ObjectCheck {
	private String className;
	private Object	obj;
	
	public ObjectCheck(String className) {
		this.className	= className;
	}
	
	public String getClassName() {
		return this.className;
	}
	
	public Object getObject() {
		return this.obj;
	}
	public void setObject(Object obj) {
		this.obj	= obj;
	}
	
	public void nullCheck() throws InvalidException {
		if (this.obj == null)
			throw	new InvalidException(-10 /* FIELD_IS_NULL */, this.className);		//필드가 존재하지 않는 경우
	}
	public void emptyCheck() throws InvalidException {
		if (this.obj instanceof String) {
			String	str	= (String)this.obj;
			if (str.isEmpty())
				throw	new InvalidException(-8 /* FIELD_IS_EMPTY */, this.className);		//필드 값이 설정되지 않은 경우
		}
		else if (this.obj instanceof Short) {
			// A Short equal to zero counts as unset, just like an empty String.
			Short	s	= (short)this.obj;
			if (s==0)
				throw	new InvalidException(-8 /* FIELD_IS_EMPTY */, this.className);		//필드 값이 설정되지 않은 경우
		}
	}	
	public void bufferMaxCheck(int size) throws InvalidException {
		// Size is counted in bytes in the platform default charset, so a non-ASCII character may
		// count as several bytes.
		if ((this.obj instanceof String) && (((String)this.obj).getBytes().length > size))
			throw	new InvalidException(-11 /* FIELD_IS_INVALIDAL_SIZE */, this.className);
	}	
	public void bufferMinCheck(int size) throws InvalidException {
		if ((this.obj instanceof String) && (((String)this.obj).getBytes().length < size))
			throw	new InvalidException(-11 /* FIELD_IS_INVALIDAL_SIZE */, this.className);
	}	
	public void httpUriCheck() throws InvalidException {
		if ((this.obj instanceof String) && (!((String)this.obj).startsWith("https")))
			throw	new InvalidException(-12 /* FIELD_IS_INVALID_VALUE */, this.className);
	}
	public void strMatchCheck(String str) throws InvalidException {
		if ((this.obj instanceof String) && (!this.obj.equals(str)))
			throw	new InvalidException(-12 /* FIELD_IS_INVALID_VALUE */, this.className);
	}	
	
	/*
	 * AAID check: only checks the "XXXX#YYYY" form, not the value of the aaid
	 */
	public void aaidCheck(String str) throws InvalidException {
		// Checks the argument, not the stored object: "ABCD#1234" splits into two 4-byte parts and
		// passes, while "ABC#1234", "A#B#C" and "ABCD#" fail.
		String[] array;
		array = str.split("#");
		if(array == null || array.length != 2)
			throw	new InvalidException(-12 /* FIELD_IS_INVALID_VALUE */, this.className);
		if(array.length == 2){
			if(array[0].getBytes().length != 4 )
				throw	new InvalidException(-12 /* FIELD_IS_INVALID_VALUE */, this.className);
			if(array[1].getBytes().length != 4 )
				throw	new InvalidException(-12 /* FIELD_IS_INVALID_VALUE */, this.className);
		}
	}
}
