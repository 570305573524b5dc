package it.sellatec.ellips.capi.util;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public class ECUtils {

	/**
	 * The EC public key of a card object, from its CKA_EC_PARAMS (the DER curve parameters) and its
	 * CKA_EC_POINT (the DER OCTET STRING holding the point).
	 */
	public static PublicKey rebuildPublicKeyFromRawCard(byte[] ecParams, byte[] ecPoint) throws Exception {
		// CKA_EC_POINT arrives wrapped in a DER OCTET STRING. Unwrapping gives the bare point, for
		// example 65 bytes starting with 0x04 for an uncompressed 256-bit point.
		byte[] point = ASN1OctetString.getInstance(ecPoint).getOctets();
		SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
				new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, ASN1Primitive.fromByteArray(ecParams)), point);
		return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(info.getEncoded()));
	}
}
