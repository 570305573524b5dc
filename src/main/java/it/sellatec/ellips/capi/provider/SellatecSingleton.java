/*
 * Supplies one JCA provider named "Sellatec" with three Signature services. Each service's
 * newInstance makes a CardSignature that holds a fresh MessageDigest and, for RSA, the digest OID
 * that goes into the DigestInfo. Update calls only feed that digest. At sign time the hash goes to
 * doSign on the TokenSpi attached to the Sellatec_PrivateKey. The same provider object is handed
 * to ProvUtils, TokenSpi.initProviders and direct callers.
 */
package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * The JCA provider "Sellatec": RSA and EC signatures made on the card with a Sellatec_PrivateKey.
 */
public class SellatecSingleton {

	/**
	 * Created once when the class loads, so every caller gets the same Provider and the name check
	 * in TokenSpi.initProviders finds it.
	 */
	private static final Provider provider = new SellatecProvider();

	public static Provider getSellatecProvider() {
		return provider;
	}

	private static final class SellatecProvider extends Provider {

		private static final long serialVersionUID = 1L;

		SellatecProvider() {
			super("Sellatec", "1.0", "Sellatec smart card provider");
			// The aliases include the algorithm OID strings, so Signature.getInstance also
			// resolves these services by OID.
			putService(new SignatureService(this, "SHA1withRSA", "SHA-1", OIWObjectIdentifiers.idSHA1,
					List.of("SHA1WithRSAEncryption", "1.2.840.113549.1.1.5")));
			putService(new SignatureService(this, "SHA256withRSA", "SHA-256", NISTObjectIdentifiers.id_sha256,
					List.of("SHA256WithRSAEncryption", "1.2.840.113549.1.1.11")));
			// no DigestInfo OID: the digest itself is signed
			putService(new SignatureService(this, "SHA256withECDSA", "SHA-256", null, List.of("1.2.840.10045.4.3.2")));
		}
	}

	/**
	 * Overrides newInstance because CardSignature has no no-argument constructor; the class name
	 * passed to super is not used to build it.
	 */
	private static final class SignatureService extends Provider.Service {

		private final String digest;
		private final ASN1ObjectIdentifier digestOid;

		SignatureService(Provider p, String name, String digest, ASN1ObjectIdentifier digestOid, List<String> aliases) {
			super(p, "Signature", name, CardSignature.class.getName(), aliases, null);
			this.digest = digest;
			this.digestOid = digestOid;
		}

		@Override
		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
			// Each instance gets its own MessageDigest, so separate Signature objects never share
			// hashing state.
			return new CardSignature(MessageDigest.getInstance(digest), digestOid);
		}
	}

	/**
	 * Hashes the data, wraps the digest in a PKCS#1 DigestInfo and has the key's token sign it in
	 * PKCS#1 mode; an EC key signs the bare digest, and its r||s answer is DER-encoded for X.509.
	 * Only signing is offered.
	 */
	static final class CardSignature extends SignatureSpi {

		/** doSign mode: PKCS#1 padding on the card (3 would be raw RSA). */
		private static final int PKCS1 = 1;

		private final MessageDigest md;
		private final ASN1ObjectIdentifier digestOid;
		private Sellatec_PrivateKey key;

		CardSignature(MessageDigest md, ASN1ObjectIdentifier digestOid) {
			this.md = md;
			this.digestOid = digestOid;
		}

		@Override
		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			// Software keys, and card keys with no TokenSpi set, are refused here, because
			// engineSign calls getCryptoDev() without a check.
			if (!(privateKey instanceof Sellatec_PrivateKey) || ((Sellatec_PrivateKey) privateKey).getCryptoDev() == null) {
				throw new InvalidKeyException("Not a card key");
			}
			this.key = (Sellatec_PrivateKey) privateKey;
			// Drops any data hashed before a re-initialization.
			md.reset();
		}

		@Override
		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			throw new InvalidKeyException("Only signing is supported");
		}

		@Override
		protected void engineUpdate(byte b) {
			md.update(b);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) {
			md.update(b, off, len);
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			if (key == null) {
				throw new SignatureException("Not initialized for signing");
			}
			try {
				// EC branch: the answer is r followed by s, both the same length. A 64-byte answer
				// splits at 32, with r in bytes 0..31 and s in bytes 32..63. The sign-magnitude
				// constructor keeps a top byte of 0x80 or more positive.
				if (digestOid == null) {
					byte[] rs = key.getCryptoDev().doSign(md.digest(), key.getAlias(), PKCS1);
					int half = rs.length / 2;
					return new DERSequence(new ASN1Encodable[] { new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 0, half))),
							new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, half, rs.length))) }).getEncoded();
				}
				// For SHA-256, the 32-byte digest plus a 19-byte DER header gives a 51-byte
				// DigestInfo. md.digest() also resets the digest, so the object can sign again.
				byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(digestOid, DERNull.INSTANCE), md.digest()).getEncoded();
				return key.getCryptoDev().doSign(digestInfo, key.getAlias(), PKCS1);
			} catch (CapiException | IOException e) {
				// Card and encoding errors surface as a SignatureException, with the original
				// exception as its cause.
				throw new SignatureException(e.getMessage(), e);
			}
		}

		@Override
		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			throw new SignatureException("Only signing is supported");
		}

		@Override
		@Deprecated
		protected void engineSetParameter(String param, Object value) {
			throw new UnsupportedOperationException();
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(String param) {
			throw new UnsupportedOperationException();
		}
	}
}
