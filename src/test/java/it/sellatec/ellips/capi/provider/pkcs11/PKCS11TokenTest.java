/*
 * Covers the basic use of a PKCS11Token on one SoftHSM token: token and library information,
 * sessions, data objects, on-card RSA keys used for signing and decryption, lookup through the
 * token manager, and the signature PIN options on a plain module. setUp makes the token once and
 * builds its Card through TokenCards, which the other test classes in the package also use. Each
 * test takes the card's token and opens a session where it needs one, and tearDown finalizes the
 * library.
 */
package it.sellatec.ellips.capi.provider.pkcs11;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.ca.pkcs11.card.CNSStrategy;
import it.ralvanex.ca.pkcs11.card.Card;
import it.ralvanex.ca.pkcs11.card.CardFamily;
import it.ralvanex.ca.pkcs11.card.CardLibrary;
import it.ralvanex.ca.pkcs11.card.DSStrategy;
import it.ralvanex.ca.pkcs11.card.FamilyName;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.SoftHsm;
import it.sellatec.pkcs11.nat.NativePKCS11;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PKCS11TokenTest {

	private static long slotId;
	private static Card card;
	/**
	 * Set per test so tearDown can finalize it.
	 */
	private PKCS11Token token;

	@BeforeAll
	static void setUp() throws Exception {
		slotId = SoftHsm.initToken("tokenjobs");
		card = TokenCards.customCard(slotId);
	}

	@AfterEach
	void tearDown() {
		if (token != null) {
			token.finalizeLib();
		}
	}

	private PKCS11Token openToken() throws Exception {
		token = (PKCS11Token) card.getToken();
		token.openSession(false, SoftHsm.PIN);
		return token;
	}

	@Test
	void opensTheTokenOfACardAndReadsIt() throws Exception {
		token = (PKCS11Token) card.getToken();
		assertTrue(token.isTokenInserted());
		assertEquals("tokenjobs", token.getLabel().trim());
		assertEquals(card.getSlot().getTokenSN(), token.getSerialNumber());
		String[] info = token.getLibInfo();
		// Indices 4, 5 and 7 of getLibInfo are the entries expected to name SoftHSM for the
		// library, slot and token.
		assertTrue(info[4].contains("SoftHSM"));
		assertTrue(info[5].startsWith("SoftHSM slot"));
		assertTrue(info[7].startsWith("SoftHSM"));
		// The limits must admit the 5-character user PIN and the 8-character SO PIN in SoftHsm,
		// and the 1024- and 2048-bit keys the tests generate.
		assertTrue(token.getMinPINLen() <= 5 && token.getMaxPINLen() >= 8);
		assertTrue(token.getMinRSAKeyLength() <= 1024 && token.getMaxRSAKeyLength() >= 2048);

		PKCS11Token byArgs = new PKCS11Token();
		// A token built from a module path and a slot ID given as text must reach the same token
		// as the card does. After finalizeLib its library name reads null.
		byArgs.initializeLib(new String[] { SoftHsm.MODULE, Long.toString(slotId) });
		assertEquals(token.getSerialNumber(), byArgs.getSerialNumber());
		byArgs.finalizeLib();
		assertNull(byArgs.getLibName());
	}

	@Test
	void opensAndClosesSessions() throws Exception {
		token = (PKCS11Token) card.getToken();
		// A wrong PIN fails with 2001 and must leave no session open.
		CapiException wrong = assertThrows(CapiException.class, () -> token.openSession(false, "00000"));
		assertEquals(2001, wrong.getErrorCode());
		assertFalse(token.isSessionOpen());

		token.openSession(false, SoftHsm.PIN);
		assertTrue(token.isSessionOpen());
		token.closeSession();
		assertFalse(token.isSessionOpen());

		token.openPublicSession();
		assertTrue(token.isSessionOpen());
		token.closeSession();
	}

	@Test
	void storesReadsRenamesAndDeletesDataObjects() throws Exception {
		openToken();
		byte[] value = "dati personali".getBytes(StandardCharsets.UTF_8);
		token.setData("anagrafica", value, 0);
		assertArrayEquals(value, token.getData("anagrafica"));
		assertTrue(Arrays.asList(token.listObjects(null, (byte) 1)).contains("anagrafica"));
		assertEquals(1, token.getObjectType("anagrafica"));
		// A data object reports size -1.
		assertEquals(-1, token.getObjectSize("anagrafica"));

		token.renameObject("anagrafica", "residenza", 0);
		assertFalse(token.exist("anagrafica"));
		assertArrayEquals(value, token.getData("residenza"));

		token.deleteObject("residenza");
		assertFalse(token.exist("residenza"));
		CapiException missing = assertThrows(CapiException.class, () -> token.getData("residenza"));
		assertEquals(10020, missing.getErrorCode());

		token.closeSession();
		CapiException closed = assertThrows(CapiException.class, () -> token.listObjects(null, (byte) 1));
		assertEquals(10013, closed.getErrorCode());
	}

	@Test
	void generatesKeysAndSignsAndDecryptsOnTheCard() throws Exception {
		openToken();
		token.genKeyPair("chiave", 3, 2048, 0);
		RSAPublicKey pub = (RSAPublicKey) token.getPublicKey("chiave");
		assertEquals(2048, pub.getModulus().bitLength());
		PrivateKey priv = token.getPrivateKey("chiave");
		assertTrue(priv instanceof Sellatec_PrivateKey);
		assertEquals(2048, token.getKeyLength("chiave"));
		// getObjectID returns hex text, and the ID it decodes to has 8 bytes.
		assertEquals(8, org.bouncycastle.util.encoders.Hex.decode(token.getObjectID("chiave")).length);

		byte[] message = "da firmare".getBytes(StandardCharsets.UTF_8);
		// The DigestInfo is built here because mode 1 must pad the given bytes without hashing
		// them; the result verifies as SHA256withRSA only in that case.
		byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
				MessageDigest.getInstance("SHA-256").digest(message)).getEncoded();
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(pub);
		verifier.update(message);
		assertTrue(verifier.verify(token.doSign(digestInfo, "chiave", 1)));

		// Mode 3 applies no padding. A 256-byte block, the length of a 2048-bit modulus, with
		// value 42 gives a signature that, raised to the public exponent mod n, yields 42 again.
		byte[] block = new byte[256];
		block[255] = 42;
		byte[] raw = token.doSign(block, "chiave", 3);
		assertEquals(BigInteger.valueOf(42), new BigInteger(1, raw).modPow(pub.getPublicExponent(), pub.getModulus()));

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, pub);
		// Mode 1 of doDecrypt removes PKCS#1 v1.5 padding, matching the JDK cipher used to
		// encrypt.
		assertArrayEquals(message, token.doDecrypt(cipher.doFinal(message), "chiave", 1));

		Signature sellatec = Signature.getInstance("SHA1withRSA", SellatecSingleton.getSellatecProvider());
		sellatec.initSign(priv);
		sellatec.update(message);
		byte[] signature = sellatec.sign();
		Signature jdk = Signature.getInstance("SHA1withRSA");
		jdk.initVerify(pub);
		jdk.update(message);
		assertTrue(jdk.verify(signature));

		CapiException missing = assertThrows(CapiException.class, () -> token.doSign(digestInfo, "assente", 1));
		// A missing alias is refused with 10021.
		assertEquals(10021, missing.getErrorCode());
	}

	@Test
	void tokenManagerFindsTokensAndProviders() throws Exception {
		Pkcs11TokenManagerImpl manager = new Pkcs11TokenManagerImpl();
		// initToken builds a token only for the name PKCS11Token and returns null for SmartCard.
		assertTrue(manager.initToken("PKCS11Token") instanceof PKCS11Token);
		assertNull(manager.initToken("SmartCard"));

		openToken();
		token.genKeyPair("gestore", 1, 2048, 0);
		// The manager returns this same instance for an alias on its token and null for an unknown
		// alias.
		assertSame(token, manager.retrieveTokenByAlias("gestore"));
		assertNull(manager.retrieveTokenByAlias("nessuno"));
		assertSame(SellatecSingleton.getSellatecProvider(), manager.retrieveProviderForKey(token.getPrivateKey("gestore")));
		// A key made by the JDK maps to no provider.
		assertNull(manager.retrieveProviderForKey(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate()));
	}

	@Test
	void signaturePinOptionsReadFalseOnPlainSoftHsm() throws Exception {
		token = (PKCS11Token) card.getToken();
		// Both options are enabled before the session opens. A plain SoftHSM module still reads
		// them back as false.
		token.setEnableSessionGui(Bit4IDConfigPkcs11Params.ENABLE);
		token.setEnableDSPinIsCnsPin(Bit4IDConfigPkcs11Params.ENABLE);
		token.openSession(false, SoftHsm.PIN);
		assertFalse(token.isSessionDsPinGuiEnable());
		assertFalse(token.isSessionDsPinIsCnsPin());
	}

	/** Builds cards as discovery does for a PKCS#11 module override. */
	static final class TokenCards {
		static Card customCard(long slotId) throws Exception {
			// A CUSTOM family with SoftHSM's default PIN and PUK and no CNS or DS strategy.
			CardFamily family = new CardFamily(FamilyName.CUSTOM.get(), "12345", "12345678", CNSStrategy.NONE, DSStrategy.NONE);
			// The module path is added as the family's only library and is also marked selected.
			CardLibrary library = new CardLibrary.CustomCardLibrary(SoftHsm.MODULE);
			family.getLib().add(library);
			family.setSelected_lib(library);
			Card card = new Card();
			card.setCardFamily(family);
			PKCS11Slot slot = SoftHsm.slot(NativePKCS11.getInstance(SoftHsm.MODULE, true), slotId);
			card.setSlot(slot);
			// The token serial is trimmed because PKCS#11 pads it with blanks to a fixed width.
			card.setSerial(slot.getTokenSN().trim());
			return card;
		}
	}
}
