package esecurity.enroll.bean;

/**
 * The subject fields of a certificate request.
 */
public class CertificateFields {

	/** ub-common-name of X.520 */
	private static final int MAX_CN_LENGTH = 64;

	private final String commonName;

	/**
	 * @throws IllegalArgumentException for an empty CN or one longer than 64 characters
	 */
	public CertificateFields(String commonName) {
		// A CN of only spaces is rejected, but the value is stored untrimmed and surrounding
		// spaces count toward the 64.
		if (commonName == null || commonName.trim().isEmpty() || commonName.length() > MAX_CN_LENGTH) {
			throw new IllegalArgumentException("Invalid CN: " + commonName);
		}
		this.commonName = commonName;
	}

	public String getCommonName() {
		return commonName;
	}
}
