package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenSpi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tokens whose providers are initialized, looked up by the aliases of their objects.
 */
public class Token {

	/**
	 * Copy-on-write lets getTokenSpi iterate while other threads register or unregister tokens.
	 */
	private static final List<TokenSpi> tokens = new CopyOnWriteArrayList<>();

	public static void register(TokenSpi token) {
		// A token already present, by equals, is not added again.
		if (!tokens.contains(token)) {
			tokens.add(token);
		}
	}

	public static void unregister(TokenSpi token) {
		tokens.remove(token);
	}

	/**
	 * The registered token that holds the alias; tokens without an open session are skipped.
	 */
	public static TokenSpi getTokenSpi(String alias) throws CapiException {
		// Tokens are tried in registration order, and the first one holding the alias wins. A
		// CapiException from exist counts as not found.
		for (TokenSpi token : tokens) {
			try {
				if (token.exist(alias)) {
					return token;
				}
			} catch (CapiException e) {
				// session not opened on this token
			}
		}
		throw new CapiException("Object not found", 10021);
	}
}
