package etri.fido.uaf.util;

import etri.fido.uaf.protocol.UAFObject;

import java.util.ArrayList;
import java.util.Arrays;

public class UAFArray {

	/**
	 * Add a UAFObject to a UAFObject array
	 * @param uafObject: the UAFObject instance to be added to
	 * @param uafObjArray: UAFObject array instance
	 * @return a UAFObject array including the added UAFObject
	 */
	static public UAFObject[] addUAFObject (UAFObject uafObject, UAFObject[] uafObjArray) {				
		// This always builds a new array and leaves the input untouched. A null array is not
		// accepted.
		ArrayList<UAFObject>	objList		= new ArrayList<>(Arrays.asList(uafObjArray));		
		objList.add(uafObject);
																
		return	objList.toArray(new UAFObject[objList.size()]);
	}

	/**
	 * Add an object to an object array
	 * @param object: an Object instance to be added to
	 * @param objArray: an Object array instance
	 * @return an object array including the added Object
	 */
	static public Object[] addObject(Object object, Object[] objArray) {
		ArrayList<Object>	objList;		
		objList		= new ArrayList<>(Arrays.asList(objArray));		
		objList.add(object);
																
		// copyOf keeps the runtime element type of objArray, so a String[] input yields a
		// String[]. Adding a non-String to it then throws ArrayStoreException.
		return	objList.toArray(Arrays.copyOf(objArray, objList.size()));
	}

}
