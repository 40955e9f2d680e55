/*
 * Write-only holder pairing a user verification value with an optional biometric accuracy
 * descriptor.
 */
package etri.fido.uaf.metadata;

/**
 * 사용자 검증 방법과 그 정확도
 */
public class VerificationMethodDescriptor {
	private long userVerification;
	private BiometricAccuracyDescriptor baDesc;

	public void setUserVerification(long userVerification) {
		this.userVerification = userVerification;
	}

	public void setBaDesc(BiometricAccuracyDescriptor baDesc) {
		this.baDesc = baDesc;
	}
}
