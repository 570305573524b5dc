/*
 * Holds an ATR value with its type and the CardFamily it belongs to. The family reference is
 * transient and only its name is stored, so rebuild() must relink it from a CardStore before
 * getCardFamily() is used.
 */
package it.ralvanex.ca.pkcs11.card;

import java.io.IOException;

public class Atr {
	private AtrType type = AtrType.COMPLETE;
	private String value;
	private String cardFamilyName;
	private transient CardFamily cardFamily = null;

	public Atr(AtrType type, String value, CardFamily cardFamily) {
		this.type = type;
		this.value = value;
		this.cardFamily = cardFamily;
		// The family must be non-null, because its name is copied at once.
		this.cardFamilyName = cardFamily.getName();
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public AtrType getType() {
		return type;
	}

	public void setType(AtrType type) {
		this.type = type;
	}

	public CardFamily getCardFamily() {
		return cardFamily;
	}

	public void setCardFamily(CardFamily cardFamily) {
		this.cardFamily = cardFamily;
		this.cardFamilyName = cardFamily.getName();
	}

	/**
	 * When no family is linked, looks it up by name among the store's families; if it is still
	 * unset afterwards, including when no name was stored, it throws IOException.
	 */
	void rebuild(CardStore parent) throws IOException {
		if (this.cardFamily == null) {
			for (CardFamily family : parent.getCardFamilies()) {
				if ((this.cardFamilyName == null) || (!this.cardFamilyName.equals(family.getName()))) {
					continue;
				} else {
					this.cardFamily = family;
					break;
				}
			}
		}
		if (this.cardFamily == null)
			throw new IOException("No family found for this ATR --> " + this.cardFamilyName);
	}

	/**
	 * This overloads Object.equals rather than overriding it, so collections never call it; the
	 * argument and its family must be non-null.
	 */
	public boolean equals(Atr atr) {
		if (!atr.getCardFamily().equals(this.cardFamily))
			return false;
		if (!atr.getType().equals(this.type))
			return false;
		if (!atr.getValue().equals(this.value))
			return false;

		return true;
	}
}
