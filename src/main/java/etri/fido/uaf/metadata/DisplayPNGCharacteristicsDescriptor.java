/*
 * Plain holder for the PNG characteristics a transaction-confirmation display accepts: width and
 * height, five one-byte IHDR settings and an optional palette. The values are only stored and
 * returned, and nothing here checks them against PNG rules.
 */
package etri.fido.uaf.metadata;

/**
 * 거래 확인 화면(PNG)의 특성: IHDR 값과 팔레트
 */
public class DisplayPNGCharacteristicsDescriptor {
	private int width;
	private int height;
	private byte bitDepth;
	private byte colorType;
	private byte compression;
	private byte filter;
	private byte interlace;
	/**
	 * There is no setter, so this array is filled only when the object is populated field by
	 * field, as Gson does, and it stays null when the data has no palette.
	 */
	private rgbPalletteEntry[] plte;

	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public byte getBitDepth() {
		return bitDepth;
	}
	public void setBitDepth(byte bitDepth) {
		this.bitDepth = bitDepth;
	}
	public byte getColorType() {
		return colorType;
	}
	public void setColorType(byte colorType) {
		this.colorType = colorType;
	}
	public byte getCompression() {
		return compression;
	}
	public void setCompression(byte compression) {
		this.compression = compression;
	}
	public byte getFilter() {
		return filter;
	}
	public void setFilter(byte filter) {
		this.filter = filter;
	}
	public byte getInterlace() {
		return interlace;
	}
	public void setInterlace(byte interlace) {
		this.interlace = interlace;
	}
	/**
	 * Returns the stored array itself, so changes the caller makes to it show up here.
	 */
	public rgbPalletteEntry[] getPallettes() {
		return plte;
	}
}
