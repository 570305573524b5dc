package it.sellatec.ellips.util;

/**
 * A card's ATR in hex, with the name of the reader that holds the card.
 */
public class ATR {

	private final String terminalName;
	private final String atr;

	public ATR(String terminalName, String atrHex) {
		this.terminalName = terminalName;
		this.atr = atrHex;
	}

	public String getTerminalName() {
		return terminalName;
	}

	/**
	 * The ATR as a hex string.
	 */
	public String getMessage() {
		// Returned exactly as passed in. PCSC6.hexStringToByteArray turns it into bytes.
		return atr;
	}
}
