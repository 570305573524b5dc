/*
 * Checks, on the stub middleware module, that PKCS11Token applies the signature PIN options when a
 * session opens, and how doSign behaves when the signature PIN is not the CNS PIN. Each test
 * builds its token from the module path and slot ID, without a Card, and finalizes it itself.
 */
package it.sellatec.ellips.capi.provider.pkcs11;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.pkcs11.SoftHsm;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.NativePKCS11Session;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The signature PIN options on the middleware stand-in (stubs/middleware), whose parameters start as "false". */
class SignaturePinOptionsTest {

	private static long slotId;

	@BeforeAll
	static void setUp() throws Exception {
		slotId = SoftHsm.initToken("options");
	}

	@Test
	void appliesTheOptionsWhenASessionOpens() throws Exception {
		PKCS11Token token = new PKCS11Token();
		token.initializeLib(new String[] { SoftHsm.STUB_MODULE, Long.toString(slotId) });
		token.setEnableSessionGui(Bit4IDConfigPkcs11Params.ENABLE);
		// One option is set through the token and the other through a JVM-wide system property
		// that is never cleared, so it stays set for the rest of this JVM.
		System.setProperty(Bit4IDConfigPkcs11Params.DS_PIN_IS_CNS_PIN_SYS_PROPERTY, "true");
		token.openSession(false, SoftHsm.PIN);
		assertTrue(token.isSessionDsPinGuiEnable());
		assertTrue(token.isSessionDsPinIsCnsPin());
		token.finalizeLib();
	}

	@Test
	void signsAgainWithTheOptionOffWhenTheSignaturePinIsNotTheCnsPin() throws Exception {
		PKCS11Token token = new PKCS11Token();
		token.initializeLib(new String[] { SoftHsm.STUB_MODULE, Long.toString(slotId) });
		System.setProperty(Bit4IDConfigPkcs11Params.DS_PIN_IS_CNS_PIN_SYS_PROPERTY, "true");
		// The callback supplies 99999, the signature PIN set on the token below.
		token.setDsPinCallBack(() -> "99999");
		token.openSession(false, SoftHsm.PIN);
		token.genKeyPair("firma", 3, 2048, 0);
		NativePKCS11Session vendor = (NativePKCS11Session) SoftHsm.slot(NativePKCS11.getInstance(SoftHsm.STUB_MODULE, false), slotId)
				.openSession(6L, null, null);
		// Sets the signature PIN to 99999 through the vendor session, so it differs from the CNS
		// PIN 12345.
		vendor.initPIN4(null, "99999", (byte) 0x03, (byte) 0);
		vendor.close();

		byte[] data = "da firmare".getBytes(StandardCharsets.UTF_8);
		byte[] signature = token.doSign(data, "firma", 1);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, token.getPublicKey("firma"));
		// Decrypting with the public key recovers the data, so the signature is a PKCS#1 v1.5
		// signature over the raw bytes, and afterwards the option reads false.
		assertArrayEquals(data, rsa.doFinal(signature));
		assertFalse(token.isSessionDsPinIsCnsPin());
		token.finalizeLib();
	}
}
