/*
 * Exercises PKCS11Token's certificate, certificate-request, PIN and key import/export operations
 * against four SoftHSM tokens, each made once for the class and wrapped in a Card by
 * PKCS11TokenTest.TokenCards. Each test takes the token from one of the cards, usually opens a
 * user session on it, and tearDown finalizes the library afterwards. Certificates are issued in
 * memory by a CA key pair that never goes on a token. Some tests create objects straight through
 * PKCS11Session, using PKCS#11 attribute type numbers, to reach states the token API does not
 * produce.
 */
package it.sellatec.ellips.capi.provider.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import esecurity.enroll.bean.GeneralNames;
import esecurity.enroll.constants.KeyAlgo;
import esecurity.enroll.constants.KeyType;
import it.ralvanex.ca.pkcs11.card.CNSStrategy;
import it.ralvanex.ca.pkcs11.card.Card;
import it.ralvanex.ca.pkcs11.card.CardFamily;
import it.ralvanex.ca.pkcs11.card.DSStrategy;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.SoftHsm;

import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Certificates, certificate requests, PIN management and key import/export on SoftHSM tokens. */
class PKCS11TokenCertificatesTest {

	/**
	 * Subject of every test certificate and of the requests checked in
	 * makesCertificateRequestsSignedOnTheCard.
	 */
	private static final X500Name SUBJECT = new X500Name("CN=Mario Rossi,O=Sellatec");
	/**
	 * One SoftHSM token per group of tests. keyCard is shared by the import, duplicate-ID and
	 * no-session tests, so those tests must not depend on each other's objects.
	 */
	private static Card certCard, reqCard, pinCard, keyCard;
	/**
	 * RSA pair that signs every certificate made by certify.
	 */
	private static KeyPair ca;
	/**
	 * Next certificate serial number, starting at 1 and raised on each certify call, so no two
	 * test certificates share a serial.
	 */
	private static long serial = 1;
	/**
	 * Set by each test that gets a token, so tearDown can finalize it; it stays null in a test
	 * that fails before that point.
	 */
	private PKCS11Token token;

	@BeforeAll
	static void setUp() throws Exception {
		// All four tokens are made here, before any card loads the module, as SoftHsm requires;
		// each array index is the card built from it below.
		long[] slots = { SoftHsm.initToken("certificati"), SoftHsm.initToken("richieste"), SoftHsm.initToken("pin"),
				SoftHsm.initToken("chiavi") };
		certCard = PKCS11TokenTest.TokenCards.customCard(slots[0]);
		reqCard = PKCS11TokenTest.TokenCards.customCard(slots[1]);
		pinCard = PKCS11TokenTest.TokenCards.customCard(slots[2]);
		keyCard = PKCS11TokenTest.TokenCards.customCard(slots[3]);
		ca = rsa().generateKeyPair();
	}

	@AfterEach
	void tearDown() {
		// The null check covers a test that failed before it obtained a token.
		if (token != null) {
			token.finalizeLib();
		}
	}

	private void open(Card card) throws Exception {
		token = (PKCS11Token) card.getToken();
		// false with the user PIN gives a user session; changesAndUnblocksPinsAndResetsTheToken
		// passes true with the SO PIN instead.
		token.openSession(false, SoftHsm.PIN);
	}

	/**
	 * Closing and reopening makes later reads go through a new session, so they show what was
	 * stored on the token rather than state held by the old session.
	 */
	private void reopen() throws Exception {
		token.closeSession();
		token.openSession(false, SoftHsm.PIN);
	}

	private static KeyPairGenerator rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g;
	}

	/**
	 * Issues a certificate for pub that is valid from now for 86400000 ms, which is one day, with
	 * a critical key-usage extension set to usage. Each call consumes one serial number.
	 */
	private static byte[] certify(PublicKey pub, int usage) throws Exception {
		return new JcaX509v3CertificateBuilder(new X500Name("CN=CA di prova"), BigInteger.valueOf(serial++), new Date(),
				new Date(System.currentTimeMillis() + 86400000L), SUBJECT, pub)
				.addExtension(Extension.keyUsage, true, new KeyUsage(usage))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded();
	}

	/** Objects of this class on the card, found through a session of the test's own. */
	private static int count(Card card, Long cls) throws Exception {
		// 6L is CKF_RW_SESSION plus CKF_SERIAL_SESSION, and this session has no login of its own.
		// The template holds only CKA_CLASS (0), so every object of class cls is matched.
		PKCS11Session s = card.getSlot().openSession(6L, null, null);
		s.findObjectsInit(new long[] { 0L }, new Object[] { cls });
		int n = s.findObject().length;
		// The search must be ended before the session closes; PKCS#11 allows only one active
		// search per session.
		s.findObjectsFinal();
		s.close();
		return n;
	}

	/**
	 * The request must carry pub, verify under pub, and name exactly this subject.
	 */
	private static void assertRequest(PKCS10CertificationRequest req, PublicKey pub, X500Name subject) throws Exception {
		assertEquals(pub, new JcaPKCS10CertificationRequest(req).getPublicKey());
		assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(pub)));
		assertEquals(subject, req.getSubject());
	}

	/**
	 * Reads the first PEM object in text. A PEM object of another type fails the cast, and text
	 * with no object yields null.
	 */
	private static PKCS10CertificationRequest pem(String text) throws Exception {
		try (PEMParser p = new PEMParser(new StringReader(text))) {
			return (PKCS10CertificationRequest) p.readObject();
		}
	}

	@Test
	void installsCertificatesOnTheKeysTheyCertify() throws Exception {
		open(certCard);
		token.genKeyPair("firma", 3, 2048, 0);
		// orfana never gets a certificate, so cleanCard is expected to remove it at the end of
		// this test.
		token.genKeyPair("orfana", 3, 2048, 0);
		PublicKey pub = token.getPublicKey("firma");
		byte[] first = certify(pub, KeyUsage.digitalSignature);

		// installCertificate finds the key pair whose public key matches the certificate and
		// returns that key's alias.
		assertEquals("firma", token.installCertificate(new Certificate(first)));
		reopen();
		assertEquals(Base64.getEncoder().encodeToString(first), token.getCert("firma"));
		// With true, the usage follows the installed certificate: 1 for digitalSignature alone
		// here, and 3 once the second certificate adds keyEncipherment.
		assertEquals(1, token.getKeyUsage("firma", true));
		assertEquals(3, token.getKeyUsage("firma", false));
		// Filtered by (byte) 4, only firma is listed, not orfana, which has no certificate.
		assertEquals(Arrays.asList("firma"), Arrays.asList(token.listObjects(null, (byte) 4)));

		byte[] second = certify(pub, KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
		token.instCert("firma", new Certificate(second), true, false);
		assertEquals(3, token.getKeyUsage("firma", true));
		byte[] third = certify(pub, KeyUsage.keyEncipherment);
		// setCert replaces the stored certificate. The count of one certificate object confirms it
		// was replaced, not added beside the old one.
		token.setCert("firma", third, 9, false);
		assertEquals(Base64.getEncoder().encodeToString(third), token.getCert("firma"));
		assertEquals(1, count(certCard, PKCS11Object.CERTIFICATE));
		reopen();
		assertEquals(Base64.getEncoder().encodeToString(third), token.getCert("firma"));

		token.setCkaId("firma", "titolare", "nuovo-id".getBytes(StandardCharsets.US_ASCII));
		// cleanCard runs after setCkaId. Afterwards firma and titolare are still found with types
		// 8 and 2, orfana is gone, and the count of 2 leaves only one private and one public key.
		token.cleanCard();
		reopen();
		assertEquals(8, token.getObjectType("firma"));
		assertEquals(2, token.getObjectType("titolare"));
		assertFalse(token.exist("orfana"));
		assertEquals(2, count(certCard, PKCS11Object.PRIVATE_KEY) + count(certCard, PKCS11Object.PUBLIC_KEY));
	}

	@Test
	void certificateOfAnotherKeyIsRefused() throws Exception {
		open(certCard);
		byte[] other = certify(rsa().generateKeyPair().getPublic(), KeyUsage.digitalSignature);
		// The certificate is for a key generated in the JVM, so no key on the token matches it.
		CapiException e = assertThrows(CapiException.class, () -> token.installCertificate(new Certificate(other)));
		assertEquals("Public key not corresponding", e.getMessage());
		assertEquals(10033, e.getErrorCode());
	}

	@Test
	void makesCertificateRequestsSignedOnTheCard() throws Exception {
		open(reqCard);
		// The three checks below reach a PKCS#10 request through three paths: by alias as PEM, by
		// key objects and provider as PEM, and as a BouncyCastle object re-encoded to DER. Each
		// request must be signed by the on-card key.
		token.genKeyPair("richiesta", 1, 2048, 0);
		PublicKey pub = token.getPublicKey("richiesta");
		PrivateKey priv = token.getPrivateKey("richiesta");
		assertRequest(pem(token.certReq("richiesta", SUBJECT)), pub, SUBJECT);
		assertRequest(pem(token.certReq(SUBJECT, pub, priv, SellatecSingleton.getSellatecProvider())), pub, SUBJECT);
		assertRequest(new PKCS10CertificationRequest(token.generatePKCS10CertificationRequest(SUBJECT, pub, priv).getEncoded()),
				pub, SUBJECT);

		// The family is replaced before generateCertificateRequest, which then makes the DS key
		// that the test reads back under the alias DS3.
		token.setCardFamily(new CardFamily("CUSTOM", "12345", "12345678", CNSStrategy.LABEL, DSStrategy.LABEL));
		GeneralNames alt = new GeneralNames(new GeneralName(GeneralName.rfc822Name, "mario.rossi@example.it"));
		byte[] der = token.generateCertificateRequest(KeyType.DS, KeyAlgo.RSA, 2048, "Mario Rossi", new GeneralNames[] { alt },
				"example.it");
		// The subject holds only the CN built from the given name; the alternative name and the
		// domain do not appear in it.
		assertRequest(new PKCS10CertificationRequest(der), token.getPublicKey("DS3"), new X500Name("CN=Mario Rossi"));

		// An empty common name is refused with a message that starts with "Invalid CN".
		CapiException e = assertThrows(CapiException.class,
				() -> token.generateCertificateRequest(KeyType.CNS, KeyAlgo.RSA, 2048, "", (GeneralNames[]) null, "example.it"));
		assertTrue(e.getMessage().startsWith("Invalid CN"));
	}

	@Test
	void changesAndUnblocksPinsAndResetsTheToken() throws Exception {
		// No session is opened here: the PIN changes, unblock and reset below run on the token
		// without one.
		token = (PKCS11Token) pinCard.getToken();
		assertEquals(2, token.canUnblock());
		// Each change is proved by a login with the new value. Unblocking with the changed PUK
		// sets the user PIN to 13579.
		token.changePIN(SoftHsm.PIN, "54321");
		token.openSession(false, "54321");
		token.closeSession();
		token.changePUK(SoftHsm.SO_PIN, "87654321");
		token.unblockPIN("87654321", "13579");
		token.openSession(false, "13579");
		// A data object and a key pair are stored so the reset has objects to wipe.
		token.setData("anagrafica", new byte[] { 1 }, 0);
		token.genKeyPair("chiave", 3, 1024, 0);
		token.closeSession();

		// The reset takes the current PUK. Afterwards the default user PIN and SO PIN open
		// sessions again, and the 0xff filter lists no object of any kind.
		token.resetToken("87654321");
		token.openSession(false, SoftHsm.PIN);
		assertEquals(0, token.listObjects(null, (byte) 0xff).length);
		token.closeSession();
		token.openSession(true, SoftHsm.SO_PIN);
	}

	@Test
	void wrongPukIsRefused() throws Exception {
		token = (PKCS11Token) pinCard.getToken();
		// 00000000 matches neither SO_PIN nor 87654321, so this refusal with code 2005 holds in
		// whichever order the tests on pinCard run.
		CapiException e = assertThrows(CapiException.class, () -> token.unblockPIN("00000000", "11111"));
		assertEquals(2005, e.getErrorCode());
	}

	@Test
	void importsKeysAndExportsAnExtractableOne() throws Exception {
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) rsa().generateKeyPair().getPrivate();
		// SoftHSM lets a key out only when it is made with CKA_EXTRACTABLE (354), which impCred does not set
		PKCS11Session s = keyCard.getSlot().openSession(6L, null, null);
		s.login(false, SoftHsm.PIN);
		// In order: CKA_CLASS, CKA_KEY_TYPE, CKA_TOKEN, CKA_PRIVATE, CKA_SENSITIVE (false),
		// CKA_EXTRACTABLE (true), CKA_ID, CKA_LABEL, modulus, public exponent and private
		// exponent. No CRT components are stored.
		s.createObject(new long[] { 0L, 256L, 1L, 2L, 259L, 354L, 258L, 3L, 288L, 290L, 291L },
				new Object[] { PKCS11Object.PRIVATE_KEY, PKCS11Object.RSA, true, true, false, true, "esportabile".getBytes(),
						"esportabile", k.getModulus().toByteArray(), k.getPublicExponent().toByteArray(),
						k.getPrivateExponent().toByteArray() });
		s.logout();
		s.close();

		open(keyCard);
		assertTrue(token.canImport());
		assertTrue(token.canExport(null));
		assertTrue(token.canExport("esportabile"));
		// The exported key must have the same modulus and private exponent as the JVM key it was
		// made from.
		RSAPrivateKey exported = (RSAPrivateKey) token.expCred("esportabile");
		assertEquals(k.getModulus(), exported.getModulus());
		assertEquals(k.getPrivateExponent(), exported.getPrivateExponent());

		KeyPair imported = rsa().generateKeyPair();
		// impCred returns the alias it stored the key under. That key cannot be exported, unlike
		// esportabile.
		String alias = token.impCred("importata", imported.getPrivate(), 1, 0);
		assertFalse(token.canExport(alias));
		assertEquals(imported.getPublic(), token.getPublicKey(alias));
		byte[] message = "da firmare".getBytes(StandardCharsets.UTF_8);
		// Signs on the token through the Sellatec provider and verifies with the JDK against the
		// public key read back from the token.
		Signature signer = Signature.getInstance("SHA256withRSA", SellatecSingleton.getSellatecProvider());
		signer.initSign(token.getPrivateKey(alias));
		signer.update(message);
		Signature jdk = Signature.getInstance("SHA256withRSA");
		jdk.initVerify(token.getPublicKey(alias));
		jdk.update(message);
		assertTrue(jdk.verify(signer.sign()));

		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
		ec.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair ecPair = ec.generateKeyPair();
		String ecAlias = token.impCred("ellittica", ecPair.getPrivate(), 1, 0);
		// SoftHSM's EC private keys have no CKA_EC_POINT, which getPublicKey and doSign read: sign with CKM_ECDSA here
		PKCS11Session t = keyCard.getSlot().openSession(6L, null, null);
		// The template matches CKA_CLASS and CKA_LABEL. Taking [0] assumes impCred stored the key
		// under the label ecAlias.
		t.findObjectsInit(new long[] { 0L, 3L }, new Object[] { PKCS11Object.PRIVATE_KEY, ecAlias });
		PKCS11Object ecKey = t.findObject()[0];
		t.findObjectsFinal();
		t.signInit(4161L, null, ecKey);
		// CKM_ECDSA on P-256 gives r and s as 32 bytes each, joined without DER, which is why the
		// verifier below uses the P1363 format.
		byte[] sig = new byte[64];
		// CKM_ECDSA signs a hash that is already computed, so the SHA-256 digest of 32 bytes is
		// passed in, not the message.
		t.sign(MessageDigest.getInstance("SHA-256").digest(message), 0, 32, sig, 0);
		t.close();
		Signature ecJdk = Signature.getInstance("SHA256withECDSAinP1363Format");
		ecJdk.initVerify(ecPair.getPublic());
		ecJdk.update(message);
		assertTrue(ecJdk.verify(sig));
	}

	@Test
	void readsThePublicKeyThatMatchesThePrivateKey() throws Exception {
		// two public keys under one ID, the first of another key pair, then the key and its certificate
		KeyPair other = rsa().generateKeyPair();
		KeyPair pair = rsa().generateKeyPair();
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
		byte[] id = "doppia".getBytes();
		PKCS11Session s = keyCard.getSlot().openSession(6L, null, null);
		s.login(false, SoftHsm.PIN);
		for (KeyPair p : new KeyPair[] { other, pair }) {
			RSAPublicKey pub = (RSAPublicKey) p.getPublic();
			// The template pairs CKA_CLASS, CKA_KEY_TYPE, CKA_TOKEN, CKA_ID and CKA_LABEL with the
			// modulus and public exponent. Both public keys get the same ID and label.
			s.createObject(new long[] { 0L, 256L, 1L, 258L, 3L, 288L, 290L }, new Object[] { PKCS11Object.PUBLIC_KEY, PKCS11Object.RSA,
					true, id, "doppia", pub.getModulus().toByteArray(), pub.getPublicExponent().toByteArray() });
		}
		s.createObject(new long[] { 0L, 256L, 1L, 2L, 258L, 3L, 288L, 290L, 291L }, new Object[] { PKCS11Object.PRIVATE_KEY,
				PKCS11Object.RSA, true, true, id, "doppia", k.getModulus().toByteArray(), k.getPublicExponent().toByteArray(),
				k.getPrivateExponent().toByteArray() });
		// The template pairs CKA_CLASS, CKA_CERTIFICATE_TYPE, CKA_TOKEN, CKA_ID, CKA_LABEL,
		// CKA_SUBJECT and CKA_VALUE; the certificate is for pair, not for other.
		s.createObject(new long[] { 0L, 128L, 1L, 258L, 3L, 257L, 17L }, new Object[] { PKCS11Object.CERTIFICATE, PKCS11Object.X_509,
				true, id, "doppia", SUBJECT.getEncoded(), certify(pair.getPublic(), KeyUsage.digitalSignature) });
		// the session stays open, so SoftHSM lists the public keys in the order they were made
		s.logout();

		open(keyCard);
		// The first public key found under doppia belongs to other, so this passes only if
		// getPublicKey picks the key that matches the private key or certificate. The setup
		// session is closed only after this check.
		assertEquals(pair.getPublic(), token.getPublicKey("doppia"));
		s.close();
	}

	@Test
	void jobsNeedAnOpenSession() throws Exception {
		token = (PKCS11Token) keyCard.getToken();
		PrivateKey prv = rsa().generateKeyPair().getPrivate();
		// No session was opened, so each job fails with code 10013 before it touches the token.
		assertEquals(10013, assertThrows(CapiException.class, () -> token.impCred("x", prv, 3, 0)).getErrorCode());
		assertEquals(10013, assertThrows(CapiException.class, () -> token.certReq("x", SUBJECT)).getErrorCode());
		assertEquals(10013, assertThrows(CapiException.class, () -> token.cleanCard()).getErrorCode());
	}
}
