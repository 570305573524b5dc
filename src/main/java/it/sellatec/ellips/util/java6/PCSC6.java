/*
 * Decodes hex text to bytes with BouncyCastle; text that is not valid hex throws an exception.
 */
package it.sellatec.ellips.util.java6;

import org.bouncycastle.util.encoders.Hex;

public class PCSC6 {

	public static byte[] hexStringToByteArray(String hex) {
		return Hex.decode(hex);
	}
}
