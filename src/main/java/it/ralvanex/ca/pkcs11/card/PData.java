package it.ralvanex.ca.pkcs11.card;

import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;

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
		PKCS11Session session = card.getSlot().openSession(6L, null, null);
		try {
			// CKA_CLASS, CKA_LABEL
			session.findObjectsInit(new long[] { 0L, 3L }, new Object[] { PKCS11Object.DATA, "PDATA".toCharArray() });
			PKCS11Object[] objs = session.findObject();
			session.findObjectsFinal();
			// CKA_VALUE
			return objs.length > 0 ? new PData(objs[0].getByteArrayAttributeValue(17L)) : null;
		} finally {
			session.close();
		}
	}
}
