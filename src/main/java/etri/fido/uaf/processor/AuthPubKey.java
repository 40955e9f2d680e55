package etri.fido.uaf.processor;

/**
 * A registered authenticator key: what AuthResp needs to verify later assertions
 */
public class AuthPubKey {
	private String publicKey; // base64url
	private short publicKeyFormat;
	private short signAlgorithm;

	public AuthPubKey(String publicKey, short publicKeyFormat, short signAlgorithm) {
		this.publicKey = publicKey;
		this.publicKeyFormat = publicKeyFormat;
		this.signAlgorithm = signAlgorithm;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public short getPublicKeyFormat() {
		return publicKeyFormat;
	}

	public short getSignAlgorithm() {
		return signAlgorithm;
	}
}
