/*
 * Null-tolerant equality helpers, a timestamp formatter, a printer for byte matrices and a public
 * mutable Debug flag.
 */
package etri.fido.uaf.util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class FIDODebug {
	public static boolean Debug = true;
	
	/**
	 * Compares the toString forms ignoring case, so the Integer 5 and the String "5" are equal.
	 */
	public static boolean compareToString(Object src, Object dest){
		if(src == null && dest == null)return true;
		if(src == null || dest == null)return false;
		
		return src.toString().equalsIgnoreCase(dest.toString());		
	}
	
	public static boolean equal(Byte src, Byte des){
		if(src == null){
			if(des == null){
				return true;
			}else{
				return false;
			}
		}
		return src.equals(des);
	}
	
	public static boolean equal(byte[] src, byte[] des){
		return Arrays.equals(src, des);		
	}
	
	public static boolean equal(byte[][] src, byte[][]des){
		if(src == null){
			if(des == null){
				return true;
			}else{
				return false;
			}
		}
		if(des == null || src.length != des.length)return false;
		for(int i = 0 ; i < src.length ; i++){
			if(!Arrays.equals(src[i], des[i]))return false;
		}
		return true;
	}	
	
	public static boolean equal(Integer src, Integer des){
		if(src == null){
			if(des == null){
				return true;
			}else{
				return false;
			}
		}
		return src.equals(des);
	}
	
	public static boolean equal(Object[] src, Object[]des){
		if(src == null){
			if(des == null){
				return true;
			}else{
				return false;
			}
		}	
		// Compares the Arrays.toString renderings, so distinct elements with equal strings match;
		// a null des renders as "null", which never matches a non-null src.
		return Arrays.toString(src).equals(Arrays.toString(des));
	}
	
	public static boolean equal(Short src, Short des){
		if(src == null){
			if(des == null){
				return true;
			}else{
				return false;
			}
		}
		return src.equals(des);
	}
	
	public static boolean equal(String src, String des){
		if(src == null){
			if(des == null){
				return true;
			}else{
				return false;
			}
		}		
		return src.equals(des);
	}
	
	public static String getDateTimeString(){
		Date date = Calendar.getInstance().getTime();
		// Local time as yyMMdd_HHmmss; a new formatter is made on each call, so no
		// SimpleDateFormat instance is shared.
		SimpleDateFormat format = new SimpleDateFormat("yyMMdd_HHmmss");	
		return format.format(date);		
	}
	
	public static String toString(byte[][] bas){
		// Each row is followed by ", ", so {{1},{2}} prints as "[ [1], [2], ]", and a null row
		// prints as null.
		StringBuffer sb = new StringBuffer();
		
		if(bas != null){
			sb.append("[ ");
			for(int i = 0; i < bas.length; i++){
				sb.append(Arrays.toString(bas[i]));
				sb.append(", ");
			}
			sb.append("]");
			
			return sb.toString();
		}else{
			return "null";
		}
	}
}
