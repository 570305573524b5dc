/*
 * Small static helpers shared by the library: UTF-8 conversion between strings and bytes, Base64
 * through BouncyCastle, list-to-array conversion, array comparison, quiet closing and one shared
 * SecureRandom.
 */
package it.sellatec.ellips.capi.core;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;

public class Util {

	public static SecureRandom secureRandom = new SecureRandom();

	public static byte[] getBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String newString(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	public static String base64EncodeStr(byte[] b) {
		return Base64.toBase64String(b);
	}

	public static byte[] base64DecodeStr(String s) {
		return Base64.decode(s);
	}

	public static long[] longArrayFromList(List<Long> l) {
		// A null element in the list throws NullPointerException when it is unboxed.
		return l.stream().mapToLong(Long::longValue).toArray();
	}

	public static boolean equalsBlock(byte[] a, byte[] b) {
		// Two null arrays count as equal; a null array against a non-null one does not.
		return Arrays.equals(a, b);
	}

	/**
	 * Closes and ignores any error; a null is allowed.
	 */
	public static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (Exception e) {
			// ignored
		}
	}
}
