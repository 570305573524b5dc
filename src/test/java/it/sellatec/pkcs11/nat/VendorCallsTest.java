/*
 * Checks the vendor calls against the recording stub module. After a call, the test reads back
 * through getTokenParam what the stub saw. One slot and one session are opened in setUp and shared
 * by both tests.
 */
package it.sellatec.pkcs11.nat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.Pkcs11ExceptionUtils;
import it.sellatec.pkcs11.SoftHsm;


import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The vendor entry points on the middleware stand-in (stubs/middleware), which records what it is handed. */
class VendorCallsTest {

	private static NativePKCS11Slot slot;
	private static NativePKCS11Session session;

	@BeforeAll
	static void setUp() throws Exception {
		long id = SoftHsm.initToken("vendor");
		slot = SoftHsm.slot(NativePKCS11.getInstance(SoftHsm.STUB_MODULE, true), id);
		session = (NativePKCS11Session) slot.openSession(6L, null, null);
	}

	@Test
	void controlsTheMiddlewareAndRefusesAnUnknownCode() throws Exception {
		slot.setPinRules();
		// After setPinRules the "ctl00" parameter holds a hex string of 2 * 152 characters, which
		// is 152 bytes.
		assertEquals(2 * 152, session.getTokenParam("ctl00").length());
		byte[] keys = new byte[128];
		slot.control(0x60, keys, keys.length);
		assertEquals(Hex.toHexString(keys), session.getTokenParam("ctl60"));
		byte[] challenge = new byte[16];
		// control2 addresses the slot by its trimmed description rather than by id.
		slot.control2(slot.getInfo().description().trim(), 0x05, challenge, challenge.length);
		assertEquals(Hex.toHexString(challenge), session.getTokenParam("ctl05"));

		// Code 0x7f is not one the stub accepts, so it must surface as FUNCTION_NOT_SUPPORTED.
		CapiPKCS11Exception e = assertThrows(CapiPKCS11Exception.class, () -> slot.control(0x7f, keys, keys.length));
		assertEquals(Pkcs11ExceptionUtils.FUNCTION_NOT_SUPPORTED, e.getErrorCode());
	}

	@Test
	void keepsTokenParametersAndTheSignaturePinAndPuk() throws Exception {
		session.setTokenParam("dspinusegui", "true");
		assertEquals("true", session.getTokenParam("dspinusegui"));

		// Mode byte 0x04 sets the PUK with no old value. Mode 0x03 then sets the PIN with that
		// PUK, as the two reads below show.
		session.initPIN4(null, SoftHsm.SO_PIN, (byte) 0x04, (byte) 0);
		session.initPIN4(SoftHsm.SO_PIN, "111111", (byte) 0x03, (byte) 0);
		assertEquals(SoftHsm.SO_PIN, session.getTokenParam("dspuk"));
		assertEquals("111111", session.getTokenParam("dspin"));
		session.setPIN4("111111", "222222");
		assertEquals("222222", session.getTokenParam("dspin"));
		session.initPIN4Bit(SoftHsm.SO_PIN, "333333");
		assertEquals("333333", session.getTokenParam("dspin"));
	}
}
