package it.ralvanex.ca.pkcs11.card;

import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;

import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * The personal data file (the public "PDATA" data object) of a card.
 */
public class PData {

	private final byte[] data;

	private PData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Reads the card's public PDATA object without logging in; null where the card has none.
	 */
	public static PData getInstance(Card card) throws CapiPKCS11Exception {
		// No login is done on this session, so the search sees only public objects.
		PKCS11Session session = card.getSlot().openSession(6L, null, null);
		try {
			// Both attributes must match: class DATA and the label "PDATA", given as a char array.
			session.findObjectsInit(new long[] { PKCS11Constants.CKA_CLASS, PKCS11Constants.CKA_LABEL }, new Object[] { PKCS11Object.DATA, "PDATA".toCharArray() });
			PKCS11Object[] objs = session.findObject();
			// The search is ended before the value is read. The finally closes the session even
			// when a step throws.
			session.findObjectsFinal();
			// Several matches yield the first one's CKA_VALUE, and no match yields null.
			return objs.length > 0 ? new PData(objs[0].getByteArrayAttributeValue(PKCS11Constants.CKA_VALUE)) : null;
		} finally {
			session.close();
		}
	}
}
