/*
 * Implements TokenManager by mapping keys to the shared provider, aliases to existing tokens, and
 * names to new token instances.
 */
package it.sellatec.ellips.capi.provider.pkcs11;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenManager;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
import it.sellatec.ellips.capi.provider.Token;
import it.sellatec.vol.utils.Constants;

import java.security.PrivateKey;
import java.security.Provider;

import org.slf4j.Logger;

public class Pkcs11TokenManagerImpl implements TokenManager {

  private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

  /**
   * Only keys of type Sellatec_PrivateKey map to a provider; every other key, including null, gives
   * null.
   */
  public Provider retrieveProviderForKey(PrivateKey key) {
    if (key instanceof Sellatec_PrivateKey) {
      return SellatecSingleton.getSellatecProvider();
    }
    return null;
  }

  /**
   * A CapiException from the alias lookup is logged at info level and becomes null, so callers
   * must check the result.
   */
  public TokenSpi retrieveTokenByAlias(String alias) {
    try {
      return Token.getTokenSpi(alias);
    } catch (CapiException ex) {
      logger.info("Nessun Token Trovato per questo alias.");
      return null;
    }
  }

  /**
   * Only the exact name "PKCS11Token" builds a new PKCS11Token; any other name returns null, and a
   * null name throws NullPointerException from equals.
   */
  public TokenSpi initToken(String tokenName) {
    PKCS11Token token = null;
    if (tokenName.equals("PKCS11Token")) {
      logger.debug("trying to load Token PKCS11...");
      token = new PKCS11Token();
    }
    return token;
  }
}
