/*
 * Builds a signed PKCS#10 certification request with BouncyCastle. The subject holds only the
 * common name. The alternative names of every GeneralNames bean are merged into one
 * subjectAlternativeName extension request, and the signature algorithm follows the public key's
 * algorithm.
 */
package esecurity.enroll;

import esecurity.enroll.bean.CertificateFields;
import esecurity.enroll.bean.GeneralNames;

import java.io.IOException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CSRUtils {

	/**
	 * Builds the PKCS#10 request for the key pair with the subject fields and alternative names,
	 * signed with the private key through the provider.
	 */
	public static PKCS10CertificationRequest generateCertificateRequest(Provider provider, KeyPair keyPair,
			CertificateFields fields, GeneralNames[] subjectAlternatives)
			throws NoSuchAlgorithmException, OperatorCreationException, IOException {
		// Only the CN goes into the subject; no other RDN is added.
		X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, fields.getCommonName());
		PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject.build(), keyPair.getPublic());

		// A null array leaves out the extensionRequest attribute entirely.
		if (subjectAlternatives != null) {
			List<GeneralName> names = new ArrayList<>();
			// Names are flattened in array order; a null element, or a bean whose names array is
			// null, throws NullPointerException.
			for (GeneralNames alternative : subjectAlternatives) {
				names.addAll(Arrays.asList(alternative.getNames()));
			}
			ExtensionsGenerator extensions = new ExtensionsGenerator();
			// The false argument marks the extension non-critical.
			extensions.addExtension(Extension.subjectAlternativeName, false,
					new org.bouncycastle.asn1.x509.GeneralNames(names.toArray(new GeneralName[0])));
			// Requested extensions travel in the PKCS#9 extensionRequest attribute of the request.
			builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
		}

		// Any algorithm other than "RSA", such as "EC", gets SHA256withECDSA.
		String algorithm = "RSA".equals(keyPair.getPublic().getAlgorithm()) ? "SHA256withRSA" : "SHA256withECDSA";
		// The signer is built in the given provider, which must offer the chosen name; the
		// Sellatec provider registers both.
		return builder.build(new JcaContentSignerBuilder(algorithm).setProvider(provider).build(keyPair.getPrivate()));
	}
}
