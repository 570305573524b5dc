package it.sellatec.ellips.capi.core;

import java.security.PrivateKey;
import java.util.ServiceLoader;

/**
 * Static access to tokens: builds them through the registered token managers and hands calls on
 * to them.
 */
public class TokenHelper {

	/**
	 * Asks each token manager registered in META-INF/services for the named token and initializes
	 * it with the parameters.
	 */
	public static TokenSpi initToken(String tokenName, TokenParameters parameters) throws CapiException {
		// Managers are asked in ServiceLoader order. The first non-null token is initialized and
		// returned, and later managers are never asked.
		for (TokenManager manager : ServiceLoader.load(TokenManager.class)) {
			TokenSpi token = manager.initToken(tokenName);
			if (token != null) {
				token.initializeLib(parameters);
				return token;
			}
		}
		// Reached when no manager knows the name, including when none is registered.
		throw new CapiException("Token not found: " + tokenName, 1002);
	}

	public static String[] listObjects(TokenSpi token, String path, byte objectType) throws CapiException {
		// These helpers only pass the call on to the token.
		return token.listObjects(path, objectType);
	}

	public static String getObjectID(TokenSpi token, String alias) throws CapiException {
		return token.getObjectID(alias);
	}

	public static PrivateKey getPrivateKeyByAlias(TokenSpi token, String alias) throws CapiException {
		return token.getPrivateKey(alias);
	}
}
