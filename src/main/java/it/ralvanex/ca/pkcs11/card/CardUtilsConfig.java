/*
 * Holds a library path override, an ATR to ignore and an integer runtime type, with plain
 * accessors.
 */
package it.ralvanex.ca.pkcs11.card;

@Deprecated
public class CardUtilsConfig {
	
	/*
	 * Override of the PKCS11/NativePkcs11 library path
	 */
	private String p11Override = null;
	
	/*
	 * ATR to ignore
	 */
	private String ignoreATR = null;
	
	private int runtimeType;

	/**
	 * Replaces the null field initializers with empty strings, so the getters return "" rather
	 * than null until a setter runs. The runtime type starts at 1.
	 */
	public CardUtilsConfig() {
		p11Override = "";
		ignoreATR = "";
		runtimeType = 1;
	}

	public String getP11Override() {
		return p11Override;
	}

	public void setP11Override(String p11Override) {
		this.p11Override = p11Override;
	}

	public String getIgnoreATR() {
		return ignoreATR;
	}

	public void setIgnoreATR(String ignoreATR) {
		this.ignoreATR = ignoreATR;
	}

	public int getRuntimeType() {
		return runtimeType;
	}

	public void setRuntimeType(int runtimeType) {
		this.runtimeType = runtimeType;
	}

}
