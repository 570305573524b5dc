/*
 * Turns bytes into lower-case hex text through BouncyCastle's encoder.
 */
package it.ralvanex.ca.utils;

public class Hex {

	public static String getHex(byte[] b) {
		return org.bouncycastle.util.encoders.Hex.toHexString(b);
	}
}
