/*
 * Groups a Card, a description and an ATR string behind plain getters and setters with no
 * validation. Each field stays null until its setter is called.
 */
package it.ralvanex.ca.pkcs11.card;

@Deprecated
public class Lector {
	private Card smartcard;
	private String description;
	private String atr;
	
	public Card getSmartcard() {
		return smartcard;
	}
	public void setSmartcard(Card smartcard) {
		this.smartcard = smartcard;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getAtr() {
		return atr;
	}
	public void setAtr(String atr) {
		this.atr = atr;
	}
	
}
