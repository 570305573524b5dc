package esecurity.enroll.bean;

import org.bouncycastle.asn1.x509.GeneralName;

/**
 * Subject alternative names of a certificate request.
 */
public class GeneralNames {

	private final GeneralName[] names;

	/**
	 * Keeps the varargs array itself, so calling with no names stores an empty array.
	 */
	public GeneralNames(GeneralName... names) {
		this.names = names;
	}

	public GeneralName[] getNames() {
		return names;
	}
}
