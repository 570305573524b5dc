package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.provider.Token;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;

/**
 * A token (smart card or USB key) as the CAPI layer and the Sellatec provider see it.
 */
public abstract class TokenSpi {

	public abstract void initializeLib(TokenParameters parameters) throws CapiException;

	public abstract void openSession(boolean isAdmin, String pin) throws CapiException;

	public abstract RecoverySessionCredential openSessionWithExtendedAuth(boolean isAdmin, String pin,
			ExtendedCredentials credentials) throws CapiException;

	public abstract void closeSession() throws CapiException;

	public abstract boolean exist(String alias) throws CapiException;

	public abstract String[] listObjects(String path, byte objectType) throws CapiException;

	public abstract String getObjectID(String objectName) throws CapiException;

	public abstract PrivateKey getPrivateKey(String objectName) throws CapiException;

	/**
	 * ph selects the signing mode. CardSignature always passes 1, which means PKCS#1 padding.
	 */
	public abstract byte[] doSign(byte[] buffer, String objectName, int ph) throws CapiException;

	/**
	 * Puts the BouncyCastle and Sellatec providers into java.security.Security where absent and
	 * registers the token, so its keys can be found by alias.
	 */
	protected void initProviders(TokenSpi token) {
		// Checked by name so that repeated calls install each provider once. addProvider appends,
		// so both rank after the providers already present.
		if (Security.getProvider(ProvUtils.bcProvider.getName()) == null) {
			Security.addProvider(ProvUtils.bcProvider);
		}
		if (Security.getProvider(ProvUtils.sellatecProvider.getName()) == null) {
			Security.addProvider(ProvUtils.sellatecProvider);
		}
		// Registration is what lets Token.getTokenSpi find this token by an alias.
		Token.register(token);
	}

	/**
	 * Removes the named provider from java.security.Security and unregisters this token.
	 */
	protected void removeProvider(String name) {
		// Removes the provider for the whole process, not only for this token. Only this token is
		// unregistered.
		Security.removeProvider(name);
		Token.unregister(this);
	}

	/**
	 * SHA-1 digest, from which key IDs are derived.
	 */
	protected byte[] hash(byte[] data) throws CapiException {
		try {
			// The result is 20 bytes. A missing SHA-1 becomes CapiException 1003.
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new CapiException("Internal error", 1003, e);
		}
	}

	/**
	 * Whether a certificate's key-usage bits allow the key's usage (1 sign, 2 decrypt, 3 both). A
	 * certificate without key-usage bits allows any usage.
	 */
	protected boolean checkKeyUsage(int keyUsage, int certKeyUsageBits) {
		// 0x63 is bits 0, 1, 5 and 6 (digitalSignature, nonRepudiation, keyCertSign, cRLSign).
		// 0x0C is bits 2 and 3 (keyEncipherment, dataEncipherment). So a certificate with only
		// keyAgreement allows any usage.
		boolean sign = (certKeyUsageBits & 0x63) != 0;
		boolean decrypt = (certKeyUsageBits & 0x0C) != 0;
		if (!sign && !decrypt) {
			return true;
		}
		// Example: bits 0x02 with keyUsage 2 gives false. Any keyUsage other than 1 or 2 passes
		// when either side is allowed.
		switch (keyUsage) {
		case 1:
			return sign;
		case 2:
			return decrypt;
		default:
			return sign || decrypt;
		}
	}
}
