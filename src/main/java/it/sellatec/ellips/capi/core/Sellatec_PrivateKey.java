package it.sellatec.ellips.capi.core;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A handle to the private key with this alias on its token; the key itself never leaves the card,
 * so it has no encoding.
 */
public class Sellatec_PrivateKey implements PrivateKey {

	private final String alias;
	/**
	 * Not serialized. CardSignature rejects a key whose token is still null, so setCryptoDev must
	 * come before signing.
	 */
	private transient TokenSpi cryptoDev;
	private PublicKey publicInfo;

	public Sellatec_PrivateKey(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public TokenSpi getCryptoDev() {
		return cryptoDev;
	}

	public void setCryptoDev(TokenSpi token) {
		this.cryptoDev = token;
	}

	public PublicKey getPublicInfo() {
		return publicInfo;
	}

	public void setPublicInfo(PublicKey pub) {
		this.publicInfo = pub;
	}

	@Override
	public String getAlgorithm() {
		// Reports "RSA" until setPublicInfo supplies a public key.
		return publicInfo != null ? publicInfo.getAlgorithm() : "RSA";
	}

	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
