package etri.fido.uaf.util;

import etri.fido.uaf.auth.common.AuthException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 
 * TLV 유틸리티 클래스
*/
public class TLVHelper{
	/**
	 * 4바이트 int 값을 리틀에디안 바이트 배열로 변환
	 * @param intValue 입력 값
	 * @return 4바이트의 바이트 배열
	 */
	static public byte[] convertBytes(int intValue){
	    // Integer.SIZE / 8 is 4 bytes. With little-endian order, 1 becomes {01, 00, 00, 00}.
	    ByteBuffer buff			= ByteBuffer.allocate(Integer.SIZE / 8);
	    buff.order(ByteOrder.LITTLE_ENDIAN);
	    buff.putInt(intValue);
	    return 	buff.array();
	}
	
	/**
	 * 2바이트 short 값을 리틀에디안 바이트 배열로 변환
	 * @param shortValue 입력 값
	 * @return 2바이트의 바이트 배열
	 */
	static public byte[] convertBytes(short shortValue){
	    ByteBuffer buff			= ByteBuffer.allocate(Short.SIZE / 8);
	    buff.order(ByteOrder.LITTLE_ENDIAN);
	    buff.putShort(shortValue);
	    return 	buff.array();
	}
	
	/**
	 * 주어진 바이트 배열의 시작 위치에서 4바이트를 int 값으로 변환
	 * @param buffer : 바이트 배열
	 * @return 시작 위치로 부터 4바이트 값을  int 값으로 변환해서 반환
	 * @throws AuthException : 변환 오류시 예외를 발생함
	 */
	static public int getIntValue(byte[] buffer) throws AuthException{
		return getIntValue(buffer, 0);
	}
	
	/**
	 * 주어진 바이트 배열의 시작 위치(i)로 부터 4바이트를 int 값으로 변환
	 * @param buffer : 바이트 배열
	 * @param i : 시작 위치
	 * @return i로 부터 4바이트 값을  int 값으로 변환하여 반환
	 * @throws AuthException : 변환 오류시 예외를 발생
	 */
	static public int getIntValue(byte[] buffer, int i) throws AuthException{
		int ret			= 0;
		try{
		    // A null buffer or a range i..i+3 outside it both surface as AuthException.
		    ret			= ByteBuffer.wrap(buffer, i, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		}
		catch(Exception ex){
			throw new AuthException("버퍼의 영역 밖에서 int 값을 조회함");
		}
	    return ret;
	}

	/**
	 * 주어진 바이트 배열의 시작 위치(i)로 부터 2바이트를 short 값으로 변환
	 * @param buffer : 바이트 배열
	 * @param i : 시작 위치
	 * @return i로 부터 2바이트 값을  short 값으로 변환하여 반환
	 * @throws AuthException : 변환 오류시 예외를 발생
	 */
	static public short getLength(byte[] buffer, int i) throws AuthException{
		short ret			= 0;
		try{
		    // getLength, getShortValue and getTag decode the same way and differ only in their
		    // error message. The result is signed, so bytes FF FF give -1, and a length above
		    // 32767 comes back negative.
		    ret			= ByteBuffer.wrap(buffer, i, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
		}
		catch(Exception ex){
			throw new AuthException("버퍼의 영역 밖에서 길이(short) 값을 조회함");
		}
	    return ret;
	}
	
	/**
	 * 주어진 바이트 배열의 시작 위치에서 2바이트를 short 값으로 변환
	 * @param buffer : 바이트 배열
	 * @return 시작 위치로 부터 2바이트 값을  short 값으로 변환해서 반환
	 * @throws AuthException : 변환 오류시 예외를 발생함
	 */
	static public short getShortValue(byte[] buffer) throws AuthException{
		return getShortValue(buffer, 0);
	}
	
	/**
	 * 주어진 바이트 배열의 시작 위치(i)로 부터 2바이트를 short 값으로 변환
	 * @param buffer : 바이트 배열
	 * @param i : 시작 위치
	 * @return i로 부터 2바이트 값을  short 값으로 변환하여 반환
	 * @throws AuthException : 변환 오류시 예외를 발생
	 */
	static public short getShortValue(byte[] buffer, int i) throws AuthException{
		short ret			= 0;
		try{
		    ret			= ByteBuffer.wrap(buffer, i, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
		}
		catch(Exception ex){
			throw new AuthException("버퍼의 영역 밖에서 short 값을 조회함");
		}
	    return ret;
	}
	
	/**
	 * 주어진 바이트 배열의 시작 위치(i)로 부터 2바이트(태그 값)를 short 값으로 변환
	 * @param buffer : 바이트 배열
	 * @param i : 시작 위치
	 * @return i로 부터 2바이트 값(TLV의 태그)을  short 값으로 변환하여 반환
	 * @throws AuthException : 변환 오류시 예외를 발생
	 */	
	static public short getTag(byte[] buffer, int i) throws AuthException{
		short ret			= 0;
		try{
		    ret			= ByteBuffer.wrap(buffer, i, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
		}
		catch(Exception ex){
			throw new AuthException("버퍼의 영역 밖에서 태그(2바이트) 값을 조회함");
		}
	    return ret;
	}
	
	/**
	 * 주어진 바이트 배열의 시작 위치(i)로 부터 주어진 길이(length)만큼의 값을 반환
	 * @param buffer : 바이트 배열
	 * @param i : 시작 위치
	 * @param length : 추출하고자 하는 길이
	 * @return i로 부터 length 만큼의 배열, length가 0이면 null
	 * @throws AuthException : 변환 오류시 예외를 발생
	 */
	static public byte[] getValue(byte[] buffer, int i, int length) throws AuthException{
		//길이 값이 0보다 같거나 큰 경우 정상 처리되며 0인 경우는 빈 값(null)을 반환함
		if(length < 0)
			throw new AuthException("입력한 length 값이 0보다 작음");
		// Zero length returns null rather than an empty array, so callers must check for null.
		if(length == 0)
			return null;
		byte[] ret				= null;
		try{
			ret					= new byte[length];
			System.arraycopy(buffer, i, ret, 0, length);			
		}
		catch(Exception ex){
			throw new AuthException("버퍼의 영역 밖의 값을 복사함");
		}
	    return ret;
	}

	
	/**
	 * 주어진 바이트 배열의 시작 위치(i)에 주어진 int 값을 설정
	 * @param intValue	: 설정하고자 하는 int 값(4바이트)
	 * @param buffer	: 바이트 배열
	 * @param i			: 시작 위치
	 * @throws AuthException : 변환 오류시 예외를 발생
	 */
	static public void setIntValue(int intValue, byte[] buffer, int i) throws AuthException{
		byte[] baValue			= convertBytes(intValue);
		try{
			// An out-of-range index throws before any byte is copied, so the buffer stays
			// unchanged.
			System.arraycopy(baValue, 0, buffer, i, 4);
		}
		catch(Exception ex){
			throw new AuthException("버퍼의 영역 밖에 값을 설정함");
		}
	}
	
	/**
	 * 주어진 바이트 배열의 시작 위치에서 길이를 설정
	 * @param length	: 설정하고자 하는 길이 값(2바이트)
	 * @param buffer	: 바이트 배열
	 * @param i			: 시작 위치
	 * @throws AuthException : 변환 오류시 예외를 발생
	 */
	static public void setLength(short length, byte[] buffer, int i) throws AuthException{
		setShortValue(length, buffer, i);
	}
	
	/**
	 * 주어진 바이트 배열의 시작 위치(i)에 주어진 short 값을 설정
	 * @param shortValue	: 설정하고자 하는 short 값(2바이트)
	 * @param buffer	: 바이트 배열
	 * @param i			: 시작 위치
	 * @throws AuthException : 변환 오류시 예외를 발생
	 */
	static public void setShortValue(short shortValue, byte[] buffer, int i) throws AuthException{
		byte[] baValue			= convertBytes(shortValue);
		try{
			System.arraycopy(baValue, 0, buffer, i, 2);
		}
		catch(Exception ex){
			throw new AuthException("버퍼의 영역 밖에 값을 설정함");
		}
	}
	
	/**
	 * 주어진 바이트 배열의 시작 위치에서 태그(2바이트)를 설정
	 * @param tag	: 설정하고자 하는 태그 값(2바이트)
	 * @param buffer	: 바이트 배열
	 * @param i			: 시작 위치
	 * @throws AuthException : 변환 오류시 예외를 발생
	 */
	static public void setTag(short tag, byte[] buffer, int i) throws AuthException{
		setShortValue(tag, buffer, i);
	}	
	
	/**
	 * 주어진 바이트 배열의 시작 위치에서 값을 설정
	 * @param baValue	: 설정하고자 하는 값(바이트 배열)
	 * @param buffer	: 바이트 배열
	 * @param i			: 시작 위치
	 * @throws AuthException : 변환 오류시 예외를 발생
	 */
	static public void setValue(byte[] baValue, byte[] buffer, int i) throws AuthException{
		try{
			// A null baValue fails on baValue.length inside the try and is also reported as
			// AuthException.
			System.arraycopy(baValue, 0, buffer, i, baValue.length);
		}
		catch(Exception ex){
			throw new AuthException("버퍼의 영역 밖에 값을 설정함");
		}		
	}
}
