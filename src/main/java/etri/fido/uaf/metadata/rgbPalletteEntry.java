/*
 * Read-only red, green and blue components. With no setters, deserialization fills them.
 */
package etri.fido.uaf.metadata;

/**
 * PNG 팔레트(PLTE)의 한 항목
 */
public class rgbPalletteEntry {
	private short r;
	private short g;
	private short b;

	public short getR() {
		return r;
	}
	public short getG() {
		return g;
	}
	public short getB() {
		return b;
	}
}
