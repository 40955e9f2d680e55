package etri.fido.uaf.metadata;

/**
 * 생체 인식 정확도 (FAR)
 */
public class BiometricAccuracyDescriptor {
	private Double FAR;

	public void setFAR(double FAR) {
		this.FAR = FAR;
	}
}
