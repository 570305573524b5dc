package it.sellatec.ellips.capi.util;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;

public class KeyUtils {

	/**
	 * The public key of a private key: from the CRT fields of an RSA key, or by multiplying the
	 * curve generator by the private value of an EC key.
	 */
	public static PublicKey rebuildPublicKeyFromPrivate(PrivateKey prv) throws Exception {
		// Only CRT keys carry the public exponent, so a plain RSAPrivateKey falls through to the
		// exception.
		if (prv instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) prv;
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
		}
		if (prv instanceof ECPrivateKey) {
			ECPrivateKey ec = (ECPrivateKey) prv;
			// Q = s·G on the key's own curve. normalize makes the point affine before X and Y are
			// read.
			org.bouncycastle.math.ec.ECPoint q = EC5Util.convertSpec(ec.getParams()).getG().multiply(ec.getS()).normalize();
			ECPoint w = new ECPoint(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
			return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, ec.getParams()));
		}
		// Any other key ends here, including the card handle Sellatec_PrivateKey.
		throw new IllegalArgumentException("Unsupported private key: " + prv.getAlgorithm());
	}
}
