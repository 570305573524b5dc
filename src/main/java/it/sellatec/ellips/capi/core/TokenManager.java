package it.sellatec.ellips.capi.core;

/**
 * Builds tokens by name; implementations are registered in META-INF/services.
 */
public interface TokenManager {

	/**
	 * Returns null for a name it does not handle, and TokenHelper then asks the next manager.
	 */
	TokenSpi initToken(String tokenName);
}
