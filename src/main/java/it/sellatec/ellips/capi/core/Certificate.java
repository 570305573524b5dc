package it.sellatec.ellips.capi.core;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.util.encoders.Base64;

/**
 * One X.509 certificate, parsed from its DER bytes or from the bytes of its Base64 text.
 */
public class Certificate {

	private final X509Certificate cert;

	/**
	 * DER is tried first. Only if that fails are the bytes read as US-ASCII Base64 text and parsed
	 * again. When both fail, the cause is the DER error.
	 */
	public Certificate(byte[] data) {
		X509Certificate parsed;
		try {
			parsed = parse(data);
		} catch (CertificateException derError) {
			try {
				parsed = parse(Base64.decode(new String(data, StandardCharsets.US_ASCII)));
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid certificate", derError);
			}
		}
		this.cert = parsed;
	}

	private static X509Certificate parse(byte[] der) throws CertificateException {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	public X509Certificate getInternalCert() {
		return cert;
	}

	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	public X500Principal getSubjectName() {
		return cert.getSubjectX500Principal();
	}

	public X500Principal getIssuerName() {
		return cert.getIssuerX500Principal();
	}

	/**
	 * The DER encoding as Base64 text.
	 */
	public String getEncoded() {
		try {
			// One line of Base64 with no PEM header and no line breaks. The constructor accepts
			// its bytes back.
			return Base64.toBase64String(cert.getEncoded());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Bit i is set when X509Certificate.getKeyUsage()[i] is (bit 0 digitalSignature, 1
	 * nonRepudiation, 2 keyEncipherment, 3 dataEncipherment, ...); 0 without the extension.
	 */
	public int getKeyUsageBits() {
		boolean[] usage = cert.getKeyUsage();
		int bits = 0;
		// The null test in the loop condition yields 0 for a certificate without key usage.
		// Example: digitalSignature plus nonRepudiation gives 0x03.
		for (int i = 0; usage != null && i < usage.length; i++) {
			if (usage[i]) {
				bits |= 1 << i;
			}
		}
		return bits;
	}
}
