/*
 * Runs the native PKCS#11 layer against SoftHSM tokens. setUp creates two tokens once and all
 * tests share one static NativePKCS11 instance. "layer" serves the read, session and crypto tests,
 * while "pins" is kept for the PIN-changing test so that changed PINs stay away from the other
 * tests. The reference-count test finalizes the shared library and rebuilds it, so the tests that
 * run after it depend on getInstance handing back a working module.
 */
package it.sellatec.pkcs11.nat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11MechanismInfo;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.Pkcs11ExceptionUtils;
import it.sellatec.pkcs11.SoftHsm;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import sun.security.pkcs11.wrapper.CK_DATE;

class NativePKCS11Test {

	private static long layerSlot;
	private static long pinSlot;
	/**
	 * Shared by every test. The reference-count test drops it to zero references and then
	 * reinitializes it.
	 */
	private static NativePKCS11 p11;

	@BeforeAll
	static void setUp() throws Exception {
		layerSlot = SoftHsm.initToken("layer");
		pinSlot = SoftHsm.initToken("pins");
		p11 = NativePKCS11.getInstance(SoftHsm.MODULE, true);
	}

	private static PKCS11Slot slot(long id) throws CapiPKCS11Exception {
		return SoftHsm.slot(p11, id);
	}

	@Test
	void readsModuleSlotTokenAndMechanisms() throws Exception {
		assertTrue(p11.getInfo().toString().contains("SoftHSM"));
		PKCS11Slot slot = slot(layerSlot);
		assertTrue(slot.getInfo().description().startsWith("SoftHSM slot"));
		assertEquals("layer", slot.getTokenInfo().label().trim());
		assertEquals(slot.getTokenSN(), slot.getTokenInfo().serialNumber());
		assertEquals(16, slot.getTokenSN().trim().length());
		long[] mechanisms = slot.getMechanismList();
		assertTrue(java.util.Arrays.stream(mechanisms).anyMatch(m -> m == CKM_RSA_PKCS));
		PKCS11MechanismInfo keyGen = slot.getMechanismInfo(CKM_RSA_PKCS_KEY_PAIR_GEN);
		assertTrue(keyGen.minKeySize() <= 2048 && keyGen.maxKeySize() >= 2048);
		assertTrue((keyGen.flags() & PKCS11MechanismInfo.GENERATE_KEY_PAIR) != 0);
	}

	@Test
	void countsReferencesAndWorksAgainAfterTheLastFinalize() throws Exception {
		// The count here is whatever the earlier tests and setUp left, so the test works relative
		// to refs rather than to a fixed number.
		int refs = p11.getReferenceCount();
		p11.libInitializePublic();
		assertEquals(refs + 1, p11.getReferenceCount());
		// This loop runs refs + 1 times, which undoes the initialize call above plus every earlier
		// reference. With refs = 2 it finalizes three times, reaching 0.
		for (int i = 0; i <= refs; i++) {
			p11.libFinalizePublic();
		}
		assertEquals(0, p11.getReferenceCount());
		assertThrows(CapiPKCS11Exception.class, () -> p11.getSlotList(true));

		NativePKCS11 again = NativePKCS11.getInstance(SoftHsm.MODULE, true);
		assertEquals(p11, again);
		// The loop runs refs - 1 times; for example, refs = 3 gives two calls. The label read
		// below proves the module answers again for the tests that share p11.
		for (int i = 1; i < refs; i++) {
			again.libInitializePublic();
		}
		assertEquals("layer", slot(layerSlot).getTokenInfo().label().trim());
	}

	@Test
	void opensSessionsAndMapsAWrongPin() throws Exception {
		// Flags 6 are CKF_RW_SESSION | CKF_SERIAL_SESSION (2 | 4), which is why the states checked
		// below are the RW ones.
		PKCS11Session session = slot(layerSlot).openSession(6L, null, null);
		try {
			CapiPKCS11Exception wrong = assertThrows(CapiPKCS11Exception.class, () -> session.login(false, "99999"));
			// The wrapper's mapping of the token's incorrect-PIN error is expected to be 2001.
			assertEquals(2001, Pkcs11ExceptionUtils.toCapiException(wrong).getErrorCode());
			session.login(false, SoftHsm.PIN);
			assertEquals(CKS_RW_USER_FUNCTIONS, session.getInfo().state());
			session.logout();
			assertEquals(CKS_RW_PUBLIC_SESSION, session.getInfo().state());
		} finally {
			session.close();
		}
		// After close, any call on the session handle must fail.
		assertThrows(CapiPKCS11Exception.class, session::getInfo);
	}

	@Test
	void setsAndInitializesPinsThroughTheExtraFunctions() throws Exception {
		PKCS11Session session = slot(pinSlot).openSession(6L, null, null);
		try {
			session.login(false, SoftHsm.PIN);
			session.setPIN(SoftHsm.PIN, "24680");
			session.logout();
			session.login(false, "24680");
			session.logout();

			// initPIN as SO resets the user PIN to SoftHsm.PIN, undoing the setPIN above, and the
			// login that follows proves it.
			session.login(true, SoftHsm.SO_PIN);
			session.initPIN(SoftHsm.PIN);
			session.logout();
			session.login(false, SoftHsm.PIN);
			session.logout();
		} finally {
			session.close();
		}
	}

	@Test
	void generatesFindsSignsDecryptsAndStoresData() throws Exception {
		PKCS11Session session = slot(layerSlot).openSession(6L, null, null);
		session.login(false, SoftHsm.PIN);
		try {
			byte[] id = { 1, 2, 3, 4 };
			// The attribute and value arrays pair up by index, first for the public template and
			// then for the private one. Public exponent {1, 0, 1} is 65537.
			PKCS11Object[] pair = session.generateKeyPair(CKM_RSA_PKCS_KEY_PAIR_GEN, null,
					new long[] { CKA_TOKEN, CKA_MODULUS_BITS, CKA_PUBLIC_EXPONENT, CKA_ID, CKA_LABEL, CKA_VERIFY, CKA_ENCRYPT, CKA_START_DATE },
					new Object[] { true, 2048L, new byte[] { 1, 0, 1 }, id, "rsa".toCharArray(), true, true,
							new CK_DATE("2026".toCharArray(), "12".toCharArray(), "01".toCharArray()) },
					new long[] { CKA_TOKEN, CKA_PRIVATE, CKA_SIGN, CKA_DECRYPT, CKA_ID, CKA_LABEL },
					new Object[] { true, true, true, true, id, "rsa".toCharArray() });
			assertEquals(2, pair.length);
			// pair[0] is taken as the public key. GregorianCalendar months are zero-based, so the
			// CK_DATE month text "12" matches index 11.
			assertEquals(new GregorianCalendar(2026, 11, 1).getTime(), pair[0].getDateAttributeValue(CKA_START_DATE));

			// A search needs init, then findObject, then final, in that order. Matching on class
			// and id must find only the private key just made.
			session.findObjectsInit(new long[] { CKA_CLASS, CKA_ID }, new Object[] { PKCS11Object.PRIVATE_KEY, id });
			PKCS11Object[] found = session.findObject();
			session.findObjectsFinal();
			assertEquals(1, found.length);
			PKCS11Object priv = found[0];
			assertEquals("rsa", priv.getStringAttributeValue(CKA_LABEL));
			assertArrayEquals(id, priv.getByteArrayAttributeValue(CKA_ID));
			BigInteger modulus = pair[0].getBigIntegerAttributeValue(CKA_MODULUS);
			assertEquals(modulus, priv.getBigIntegerAttributeValue(CKA_MODULUS));
			assertEquals(2048, modulus.bitLength());
			PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
					new RSAPublicKeySpec(modulus, pair[0].getBigIntegerAttributeValue(CKA_PUBLIC_EXPONENT)));

			byte[] message = "firma".getBytes(StandardCharsets.UTF_8);
			// CKM_RSA_PKCS pads but does not hash, so the SHA-256 DigestInfo is built by hand.
			// This lets the result verify as a standard SHA256withRSA signature.
			byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
					MessageDigest.getInstance("SHA-256").digest(message)).getEncoded();
			session.signInit(CKM_RSA_PKCS, null, priv);
			byte[] signature = new byte[256];
			// A 2048-bit modulus gives 2048 / 8 = 256 signature bytes.
			assertEquals(256, session.sign(digestInfo, 0, digestInfo.length, signature, 0));
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(pub);
			verifier.update(message);
			assertTrue(verifier.verify(signature));

			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pub);
			byte[] encrypted = cipher.doFinal(message);
			session.decryptInit(CKM_RSA_PKCS, null, priv);
			byte[] plain = new byte[256];
			// The buffer is sized to the modulus; only the first len bytes returned hold the
			// plaintext.
			int len = session.decrypt(encrypted, 0, encrypted.length, plain, 0, plain.length);
			assertArrayEquals(message, java.util.Arrays.copyOf(plain, len));

			PKCS11Object data = session.createObject(new long[] { CKA_CLASS, CKA_TOKEN, CKA_LABEL, CKA_VALUE },
					new Object[] { PKCS11Object.DATA, true, "PDATA".toCharArray(), message });
			assertArrayEquals(message, data.getByteArrayAttributeValue(CKA_VALUE));
			data.destroy();
			// Expecting zero DATA objects assumes the destroyed object was the only one on the
			// "layer" token.
			session.findObjectsInit(new long[] { CKA_CLASS }, new Object[] { PKCS11Object.DATA });
			assertEquals(0, session.findObject().length);
			session.findObjectsFinal();
		} finally {
			session.logout();
			session.close();
		}
	}

	@Test
	void answersFunctionNotSupportedToTheVendorCalls() throws Exception {
		// The casts reach vendor calls that the generic interfaces lack. On SoftHSM each of them
		// must fail with FUNCTION_NOT_SUPPORTED.
		NativePKCS11Slot slot = (NativePKCS11Slot) slot(layerSlot);
		NativePKCS11Session session = (NativePKCS11Session) slot.openSession(6L, null, null);
		try {
			for (Executable call : new Executable[] { slot::setPinRules, () -> session.initPIN4(null, "1", (byte) 4, (byte) 0),
					() -> session.initPIN4Bit("1", "2"), () -> session.setPIN4("1", "2"), () -> session.getTokenParam("dspin"),
					() -> session.setTokenParam("dspinusegui", "true") }) {
				assertEquals(Pkcs11ExceptionUtils.FUNCTION_NOT_SUPPORTED, assertThrows(CapiPKCS11Exception.class, call).getErrorCode());
			}
		} finally {
			session.close();
		}
	}

	@Test
	void reportsASlotThatDoesNotExist() {
		// Constructing a slot for an id the module does not report fails at once, before any
		// session is opened.
		CapiPKCS11Exception e = assertThrows(CapiPKCS11Exception.class, () -> new NativePKCS11Slot(p11, 987654L));
		assertEquals("Invalid slot", Pkcs11ExceptionUtils.toCapiException(e).getMessage());
	}
}
