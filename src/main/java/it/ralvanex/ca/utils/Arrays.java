package it.ralvanex.ca.utils;

public class Arrays {

	/**
	 * Copies len bytes of data starting at offset (the third argument is a length, not an end index).
	 */
	public static byte[] copyOfRange(byte[] data, int offset, int len) {
		// Example: copyOfRange(d, 2, 3) returns d[2], d[3] and d[4]. A range past the end is
		// padded with zeros.
		return java.util.Arrays.copyOfRange(data, offset, offset + len);
	}
}
