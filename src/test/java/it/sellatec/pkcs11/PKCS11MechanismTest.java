/*
 * Runs PKCS11Mechanism.main with System.out redirected into a buffer, and expects a table of more
 * than 50 lines that names RSA_PKCS.
 */
package it.sellatec.pkcs11;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class PKCS11MechanismTest {

	@Test
	void mainPrintsTheMechanismTable() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			PKCS11Mechanism.main(new String[0]);
		} finally {
			// Restored in finally, so a failure in main does not leave later output captured.
			System.setOut(out);
		}
		String table = buffer.toString();
		assertTrue(table.contains("RSA_PKCS"), table);
		assertTrue(table.split("\n").length > 50);
	}
}
