package it.ralvanex.ca.utils;

/**
 * The caller's settings for card discovery, copied into CardUtilsConfig.
 */
public class ConfigParameter {

	private final String p11Override;
	private final String ignoreAtr;
	private final int runtimeType;

	/**
	 * @param p11Override path of a PKCS#11 library to use instead of the catalogue's, or ""
	 * @param ignoreAtr ATR to ignore, or ""
	 * @param runtimeType runtime type (0 preloads the bit4xpki module)
	 */
	public ConfigParameter(String p11Override, String ignoreAtr, int runtimeType) {
		// Stored unchecked, so a null stays null rather than becoming the "" that means no value.
		this.p11Override = p11Override;
		this.ignoreAtr = ignoreAtr;
		this.runtimeType = runtimeType;
	}

	public String getP11Override() {
		return p11Override;
	}

	public String getIgnoreAtr() {
		return ignoreAtr;
	}

	public int getRuntimeType() {
		return runtimeType;
	}
}
