/*
 * Carries a reader notification made of an event type, where onChange is the only value, and a
 * list of javax.smartcardio CardTerminal objects. Both fields are null until set.
 */
package it.ralvanex.ca.pkcs11.card;

import java.util.List;

import javax.smartcardio.CardTerminal;

public class ReaderEvent {

	public enum ReaderEventType {
		onChange
	};

	private ReaderEventType type;
	private List<CardTerminal> cardTerminals;

	public ReaderEventType getType() {
		return type;
	}

	public void setType(ReaderEventType type) {
		this.type = type;
	}

	public List<CardTerminal> getCardTerminals() {
		return cardTerminals;
	}

	public void setCardTerminals(List<CardTerminal> cardTerminals) {
		this.cardTerminals = cardTerminals;
	}
}
