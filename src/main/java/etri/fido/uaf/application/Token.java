/*
 * Plain holder for one additional token's type and value, each stored and read back through a
 * getter and setter.
 */
package etri.fido.uaf.application;

/**
 * ServerResponse.additionalTokens 의 원소: 토큰 종류(type)와 값(value)
 */
public class Token {
	private String type;
	private String value;

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
