package it.sellatec.pkcs11.nat.jna;

import com.sun.jna.Structure;

/**
 * The PKCS#11 CK_DATE, passed by value inside PINsComplexityStruct: year, month and day as ASCII
 * digits, 8 bytes in all.
 */
@Structure.FieldOrder({"year", "month", "day"})
public class CK_DATE extends Structure {
	// These lengths fix the 8-byte native layout; resizing shifts the enclosing struct.
	public byte[] year = new byte[4];
	public byte[] month = new byte[2];
	public byte[] day = new byte[2];
}
