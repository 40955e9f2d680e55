package etri.fido.uaf.auth.common;

/**
 * UAF TLV 태그 규칙
 */
public class Tags {
	// 0x1000 비트가 설정된 태그의 값은 TLV들로 구성됨
	public static final short COMPOSITE_BIT = 0x1000;
	// 0x2000 비트가 설정된 태그는 처리하지 못하면 메시지 전체를 거부해야 함
	public static final short CRITICAL_BIT = 0x2000;

	public static boolean isCompositeTag(short tag) {
		return (tag & COMPOSITE_BIT) != 0;
	}

	public static boolean isCriticalTag(short tag) {
		return (tag & CRITICAL_BIT) != 0;
	}
}
