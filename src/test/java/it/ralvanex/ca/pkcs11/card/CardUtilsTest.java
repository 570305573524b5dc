/*
 * Drives the CardUtils jobs against two SoftHSM tokens. The card token carries keys, certificates,
 * data files and CSRs, while pinCard takes the PIN and PUK changes, so tests on card can keep
 * logging in with the default PIN. Helpers open a session, log in, run one job and close again,
 * and they find objects by PKCS#11 attribute templates. The tests share one token, so listings are
 * checked with containsAll rather than exact sizes.
 */
package it.ralvanex.ca.pkcs11.card;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.SoftHsm;
import it.ralvanex.ca.utils.ConfigParameter;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the CardUtils jobs as the enrollment client does, on SoftHSM tokens found through setP11Override. */
class CardUtilsTest {

    private static final String PIN = SoftHsm.PIN;
    private static final String PUK = SoftHsm.SO_PIN;

    private static Card card;
    private static Card pinCard;

    @BeforeAll
    static void setUp() throws Exception {
        SoftHsm.initToken("cardjobs");
        SoftHsm.initToken("cardpins");
        CardUtilsConfig conf = new CardUtilsConfig();
        conf.setP11Override(SoftHsm.MODULE);
        // card is found through retrieveCardListV2 with the module overridden. pinCard is found
        // through retrieveCardMap, whose per-key lists are flattened into one list.
        card = pick(CardUtils.retrieveCardListV2(conf), "cardjobs");
        ConfigParameter parameters = new ConfigParameter(SoftHsm.MODULE, "", 1);
        List<Card> cards = new ArrayList<>();
        CardUtils.retrieveCardMap(parameters).values().forEach(cards::addAll);
        pinCard = pick(cards, "cardpins");
    }

    private static Card pick(List<Card> cards, String label) throws Exception {
        for (Card c : cards) {
            // Labels are trimmed because PKCS#11 token labels are blank-padded to a fixed width.
            if (c.getSlot().getTokenInfo().label().trim().equals(label)) {
                return c;
            }
        }
        throw new AssertionError("no card " + label + " in " + cards);
    }

    interface Job<T> {
        T run(PKCS11Session session) throws Exception;
    }

    /** Runs the job in a session of the card logged in with the default PIN. */
    private static <T> T onCard(Job<T> job) throws Exception {
        // Flags 6 are RW_SESSION and SERIAL_SESSION together (2 and 4 in PKCS11SessionInfo), so
        // jobs may create and destroy objects.
        PKCS11Session session = card.getSlot().openSession(6L, null, null);
        try {
            session.login(false, PIN);
            return job.run(session);
        } finally {
            session.logout();
            session.close();
        }
    }

    private static PKCS11Object[] find(PKCS11Session session, long[] types, Object[] values) throws Exception {
        // Init, fetch and final must come in this order, and final ends the search before the
        // session can start another one.
        session.findObjectsInit(types, values);
        PKCS11Object[] found = session.findObject();
        session.findObjectsFinal();
        return found;
    }

    private static int count(Long objectClass, String id) throws Exception {
        // The template pairs attribute type 0 (CKA_CLASS) with the class and 258 (CKA_ID) with the
        // ID's bytes. The count therefore covers objects of that class with that ID.
        return onCard(s -> find(s, new long[] { 0L, 258L }, new Object[] { objectClass, id.getBytes() }).length);
    }

    private static RSAPublicKey publicKey(String id) throws Exception {
        return onCard(s -> {
            // Takes the first public key with this ID; when none is found the indexing throws
            // ArrayIndexOutOfBoundsException.
            PKCS11Object key = find(s, new long[] { 0L, 258L }, new Object[] { PKCS11Object.PUBLIC_KEY, id.getBytes() })[0];
            // 288 and 290 are CKA_MODULUS and CKA_PUBLIC_EXPONENT, which are enough to rebuild the
            // RSA public key.
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(key.getBigIntegerAttributeValue(288L), key.getBigIntegerAttributeValue(290L)));
        });
    }

    /**
     * Proves a PIN on pinCard by logging in as user (false) or security officer (true); a refused
     * PIN throws and fails the test.
     */
    private static void login(boolean so, String pin) throws Exception {
        PKCS11Session session = pinCard.getSlot().openSession(6L, null, null);
        try {
            session.login(so, pin);
            session.logout();
        } finally {
            session.close();
        }
    }

    @Test
    void changesAndUnblocksPinsAndPuks() throws Exception {
        // Each step uses the credentials the previous step set, so the order cannot change. The
        // PIN becomes 11111 and the PUK 87654321, then initPin uses that PUK to set the PIN to
        // 22222, and ChangePinPuk sets both at once.
        assertTrue(CardUtils.verifyPin(pinCard, PIN));
        assertTrue(CardUtils.changePin(pinCard, PIN, "11111"));
        login(false, "11111");
        assertTrue(CardUtils.changePuk(pinCard, PUK, "87654321"));
        login(true, "87654321");
        assertTrue(CardUtils.initPin(pinCard, "87654321", "22222"));
        login(false, "22222");
        assertEquals("OK", CardUtils.ChangePinPuk(pinCard, "22222", "33333", "87654321", "11223344"));
        login(false, "33333");
        login(true, "11223344");
        // resets PIN and PUK to the family's defaults, given the current PUK
        assertEquals(1, CardUtils.ResetPinPuk(pinCard, "11223344"));
        // The defaults are SoftHsm.PIN and SoftHsm.SO_PIN, which leaves pinCard as setUp found it.
        login(false, PIN);
        login(true, PUK);
    }

    @Test
    void generatesAndFindsKeys() throws Exception {
        // The overload without a PIN also succeeds here. IDs start with the key type, DS or CNS,
        // followed by a number.
        String ds = CardUtils.generateKey(card, CardUtils.KEY_DS, CardUtils.DSKEY_SIZE);
        String cns = CardUtils.generateKey(card, PIN, CardUtils.KEY_CNS, CardUtils.CNSKEY_SIZE);
        assertTrue(ds.startsWith("DS") && cns.startsWith("CNS"), ds + " " + cns);
        assertEquals(1, count(PKCS11Object.PRIVATE_KEY, ds));
        RSAPublicKey dsKey = publicKey(ds);
        // The modulus length in bits equals the requested size, and the public exponent is 65537.
        assertEquals(CardUtils.DSKEY_SIZE, dsKey.getModulus().bitLength());
        assertEquals(BigInteger.valueOf(65537), dsKey.getPublicExponent());
        assertEquals(CardUtils.CNSKEY_SIZE, publicKey(cns).getModulus().bitLength());
        // a second key of a type takes the next free ID
        String ds2 = CardUtils.generateKey(card, PIN, CardUtils.KEY_DS, CardUtils.DSKEY_SIZE, 0);
        // For example, DS3 is followed by DS4: the number after the two-letter prefix rises by
        // one.
        assertEquals("DS" + (Integer.parseInt(ds.substring(2)) + 1), ds2);

        assertEquals(card.getSerial(), CardUtils.refreshCard(card).getSerial());
        // Both flag values of retrieveKeysIDList list the new IDs; containsAll allows for keys
        // left by other tests.
        assertTrue(CardUtils.retrieveKeysIDList(card, PIN, true).getIDs().containsAll(List.of(ds, cns, ds2)));
        assertTrue(CardUtils.retrieveKeysIDList(card, PIN, false).getIDs().containsAll(List.of(ds, cns, ds2)));
        byte[] modulus = Base64.decode(CardUtils.retrieveKeyModulus(card, ds, PIN, true));
        // The modulus arrives as Base64 of unsigned big-endian bytes, so it is read with signum 1.
        assertEquals(dsKey.getModulus(), new BigInteger(1, modulus));
        assertEquals("OK", CardUtils.existsKey(card, cns, PIN, false));
        // Here the ID is given as a String rather than bytes, and exactly one private key matches.
        assertEquals(1, CardUtils.existObject(card, new long[] { 0L, 258L }, new Object[] { PKCS11Object.PRIVATE_KEY, ds }, PIN));
    }

    /**
     * Issues a one-day certificate (86400000 ms) for the card key with this ID, with subject
     * CN=keyId, signed SHA256withRSA by the test CA key, and returns its DER in Base64.
     */
    private static String certificate(String keyId, KeyPair ca, long serial) throws Exception {
        X500Name issuer = new X500Name("CN=Test CA");
        Date now = new Date();
        return Base64.toBase64String(new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial), now,
                new Date(now.getTime() + 86400000L), new X500Name("CN=" + keyId), publicKey(keyId))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded());
    }

    @Test
    void installsFindsAndRemovesCertificates() throws Exception {
        KeyPair ca = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String auth = CardUtils.generateKey(card, PIN, CardUtils.KEY_AUTH, CardUtils.DSKEY_SIZE);
        String p11 = CardUtils.generateKey(card, PIN, CardUtils.KEY_P11, CardUtils.DSKEY_SIZE);
        String authCert = certificate(auth, ca, 1);
        String p11Cert = certificate(p11, ca, 2);
        assertEquals("OK", CardUtils.installX509(card, PIN, auth, authCert));
        assertEquals("OK", CardUtils.installX509(card, p11, p11Cert));
        // The p11 certificate carries the p11 public key, so installing it under the auth ID is
        // refused with a KO- message.
        assertTrue(CardUtils.installX509(card, auth, p11Cert).startsWith("KO-"));
        // 17 is CKA_VALUE: the stored certificate object holds exactly the DER that was installed.
        assertArrayEquals(Base64.decode(authCert), onCard(s -> find(s, new long[] { 0L, 258L },
                new Object[] { PKCS11Object.CERTIFICATE, auth.getBytes() })[0].getByteArrayAttributeValue(17L)));

        long[] types = { 0L, 258L };
        // The ID goes into this template as a String, as it did for existObject.
        Object[] values = { PKCS11Object.CERTIFICATE, p11 };
        assertEquals(authCert, CardUtils.retrieveCertificate(card, auth));
        assertEquals(p11Cert, CardUtils.retrieveCertificate(card, types, values));
        assertEquals(p11Cert, onCard(s -> CardUtils.retrieveCertificate(s, types, values)));
        List<String> found = new ArrayList<>();
        // A template holding only the class lists every certificate on the token, including those
        // left by other tests, hence containsAll.
        for (CertificateInfo info : CardUtils.retrieveCertificates(card, new long[] { 0L }, new Object[] { PKCS11Object.CERTIFICATE })) {
            found.add(info.getID() + "=" + info.getX509());
        }
        assertTrue(found.containsAll(List.of(auth + "=" + authCert, p11 + "=" + p11Cert)), found.toString());
        assertTrue(CardUtils.retrieveCertsIDList(card, PIN).getIDs().containsAll(List.of(auth, p11)));
        assertEquals("OK", CardUtils.existsCert(card, auth, PIN));
        assertEquals("OK", CardUtils.existsCert(card.getSlot().openSession(6L, null, null), p11, PIN));

        // destroyCert removes the auth certificate and both keys with that ID, while the p11
        // certificate stays.
        assertEquals("OK", CardUtils.destroyCert(card, auth, PIN));
        assertEquals(0, count(PKCS11Object.CERTIFICATE, auth) + count(PKCS11Object.PRIVATE_KEY, auth) + count(PKCS11Object.PUBLIC_KEY, auth));
        assertEquals(1, count(PKCS11Object.CERTIFICATE, p11));
    }

    private static byte[] pdataValue() throws Exception {
        // 3 is CKA_LABEL. The personal data file is the data object labelled PDATA, and its
        // CKA_VALUE is returned.
        return onCard(s -> find(s, new long[] { 0L, 3L }, new Object[] { PKCS11Object.DATA, "PDATA" })[0].getByteArrayAttributeValue(17L));
    }

    private static String sha1(String data) throws Exception {
        // Hashes the ISO-8859-1 bytes, one byte per char, and Base64-encodes the 20-byte SHA-1
        // digest, matching what createUserDataFile returns.
        return Base64.toBase64String(MessageDigest.getInstance("SHA-1").digest(data.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void buildsReadsAndRemovesThePersonalDataFile() throws Exception {
        String[] fields = { "ROSSI", "MARIO", "ROMA", "RM", "ITA", "M", "", "RSSMRA80A01H501U", "IT", "1980", "2030", "", "", "", "", "AB123" };
        // The string starts with 00005604 and the first four characters of the card serial. Each
        // field then follows its two-digit length, as in 05ROSSI.
        String pdata = "00005604" + card.getSerial().substring(0, 4) + "05ROSSI05MARIO04ROMA02RM03ITA01M"
                + "0010RSSMRA80A01H501U" + "00041980" + "0000042030" + "0000";
        assertEquals(pdata, CardUtils.createUserDataFileString(card, fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6],
                fields[7], fields[8], fields[9], fields[10], fields[11], fields[12], fields[13], fields[14], fields[15]));

        assertEquals(sha1(pdata), CardUtils.createUserDataFile(card, fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6],
                fields[7], fields[8], fields[9], fields[10], fields[11], fields[12], fields[13], fields[14], fields[15]));
        // The stored value is a fixed 400-byte buffer. It holds the PDATA string from offset 0 and
        // the last field AB123 from offset 201, with zeros elsewhere.
        byte[] expectedPdata = new byte[400];
        System.arraycopy(pdata.getBytes(StandardCharsets.ISO_8859_1), 0, expectedPdata, 0, pdata.length());
        System.arraycopy("AB123".getBytes(StandardCharsets.ISO_8859_1), 0, expectedPdata, 201, 5);
        assertArrayEquals(expectedPdata, pdataValue());
        assertEquals("OK", CardUtils.destroyUserDataFile(card, PIN));

        assertEquals(sha1("buffer"), CardUtils.createUserDataFileV2(card, "buffer", ""));
        // createUserDataFileV2 stores the given buffer as is, zero-padded to 400 bytes, and
        // returns its SHA-1 like the field version.
        assertArrayEquals(Arrays.copyOf("buffer".getBytes(), 400), pdataValue());
        assertEquals("OK", CardUtils.destroyUserDataFile(card, PIN));
        assertEquals(0, (int) onCard(s -> find(s, new long[] { 0L }, new Object[] { PKCS11Object.DATA }).length));
        // a surname of nine letters does not fit the PDATA
        assertTrue(CardUtils.createUserDataFile(card, "ROSSIROSS", fields[1], fields[2], fields[3], fields[4], fields[5], fields[6],
                fields[7], fields[8], fields[9], fields[10], fields[11], fields[12], fields[13], fields[14], fields[15]).startsWith("KO-"));

        // a public PDATA, as a card keeps it, is read without the PIN
        onCard(s -> s.createObject(new long[] { 0L, 1L, 2L, 3L, 17L },
                new Object[] { PKCS11Object.DATA, true, false, "PDATA", "NICOL\u00d2".getBytes(StandardCharsets.ISO_8859_1) }));
        // The object just made has CKA_TOKEN (1) true and CKA_PRIVATE (2) false. Its Ò is one
        // ISO-8859-1 byte and comes back as the same character.
        assertEquals("NICOL\u00d2", CardUtils.retrieveUserDataFile(card));
        List<DataFileInfo> files = CardUtils.retrieveDataFiles(card, new long[] { 0L }, new Object[] { PKCS11Object.DATA });
        assertEquals(1, files.size());
        assertEquals("PDATA=NICOL\u00d2", files.get(0).getID() + "=" + new String(Base64.decode(files.get(0).getContent()), StandardCharsets.ISO_8859_1));
        assertEquals("OK", CardUtils.destroyUserDataFile(card, PIN));
    }

    /** Checks a CSR: parsed by BouncyCastle, signed by the card key with this ID, subject as given. */
    private static void assertCsr(String id, String subject, String csr) throws Exception {
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(csr));
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(publicKey(id))), csr);
        assertEquals(new X500Name(subject), request.getSubject());
    }

    @Test
    void createsCsrsSignedOnTheCard() throws Exception {
        String id = CardUtils.generateKey(card, PIN, CardUtils.KEY_DS, CardUtils.DSKEY_SIZE);
        String serial = card.getSerial();
        String firma = "SERIALNUMBER=TINIT-RSSMRA, C=IT, CN=Rossi\\, Jr Mario, GIVENNAME=Mario, SURNAME=Rossi\\, Jr, T=Dott., O=Ente\\;Uno";
        assertCsr(id, firma + ", 2.5.4.97=VATIT-123, OU=U5, OU=U1, 2.5.4.13=Desc",
                CardUtils.createCSR(card, PIN, "FIRMA", id, "Mario", "Rossi, Jr", "Ente;Uno", "U1", "", "", "", "U5", "IT", "TINIT-RSSMRA",
                        "Dott.", "m.rossi@example.it", "", "Desc", "01/02/1980", "", "VATIT-123"));
        assertCsr(id, firma + ", OU=U1, 2.5.4.13=Desc",
                CardUtils.createCSR(card, "FIRMA", id, "Mario", "Rossi, Jr", "\"Ente;Uno\"", "U1", "", "", "", "", "IT", "TINIT-RSSMRA",
                        "Dott.", "m.rossi@example.it", "", "Desc", "", ""));
        // For CNS, the CN is the SERIALNUMBER value, a slash, the card serial, a dot and the hash
        // argument. The second OU, U2, does not appear.
        String cns = "SERIALNUMBER=TINIT-RSSMRA, C=IT, CN=TINIT-RSSMRA/" + serial + ".hash, GIVENNAME=Mario, SURNAME=Rossi\\, Jr, O=Ente, OU=U1";
        assertCsr(id, cns, CardUtils.createCSR(card, PIN, "CNS", id, "Mario", "Rossi, Jr", "Ente", "U1", "U2", "", "", "", "IT",
                "TINIT-RSSMRA", "", "m.rossi@example.it", "", "", "", "hash"));
        // createCSR_CNS, with and without a PIN, builds the same CNS subject from its own argument
        // order.
        assertCsr(id, cns, CardUtils.createCSR_CNS(card, PIN, "TINIT-RSSMRA", id, "IT", "Rossi Mario", "Mario", "Rossi, Jr", "Ente", "U1",
                "01/02/1980", "m.rossi@example.it", "hash", "", "m.rossi@example.it"));
        assertCsr(id, cns, CardUtils.createCSR_CNS(card, "TINIT-RSSMRA", id, "IT", "Rossi Mario", "Mario", "Rossi, Jr", "Ente", "U1",
                "", "m.rossi@example.it", "hash", "", ""));
    }

    /** Encrypts as the enrollment server does: IV from the first 8 bytes, one AES-CBC block in bytes 16 to 31. */
    private static String encrypt(String key, String code, boolean zeroPadded) throws Exception {
        // Bytes 0 to 7 feed the IV, bytes 8 to 15 stay random, and bytes 16 to 31 hold the
        // ciphertext.
        byte[] data = new byte[32];
        new SecureRandom().nextBytes(data);
        Cipher cipher = Cipher.getInstance(zeroPadded ? "AES/CBC/NoPadding" : "AES/CBC/PKCS5Padding");
        // The AES key is the 32-byte SHA-256 digest of the key string, which makes it AES-256. The
        // IV is the first 8 bytes followed by 8 zero bytes.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes()), "AES"),
                new IvParameterSpec(Arrays.copyOf(Arrays.copyOf(data, 8), 16)));
        // An 8-byte code such as AB12CD34 pads to one 16-byte block under PKCS5Padding. On the
        // zero-padded path the code is copied into 16 bytes, so the code must be at most 16 bytes.
        System.arraycopy(cipher.doFinal(zeroPadded ? Arrays.copyOf(code.getBytes(), 16) : code.getBytes()), 0, data, 16, 16);
        return Base64.toBase64String(data);
    }

    @Test
    void decryptsEnrollmentCodes() throws Exception {
        assertEquals("AB12CD34", CardUtils.DecryptCodiceUtente("chiave", encrypt("chiave", "AB12CD34", false)));
        assertEquals("54321", CardUtils.DecryptPIN("chiave", encrypt("chiave", "54321", true)));
        assertEquals("87654321", CardUtils.DecryptPUK("chiave", encrypt("chiave", "87654321", false)));
    }

    @Test
    void reportsACorruptEnrollmentCode() throws Exception {
        // Twenty Base64 characters decode to 15 bytes, fewer than the 32-byte layout. Each
        // decryptor answers with a KO- message rather than throwing.
        String corrupt = encrypt("chiave", "AB12CD34", false).substring(0, 20);
        assertTrue(CardUtils.DecryptCodiceUtente("chiave", corrupt).startsWith("KO-"));
        assertTrue(CardUtils.DecryptPIN("chiave", corrupt).startsWith("KO-"));
        assertTrue(CardUtils.DecryptPUK("chiave", corrupt).startsWith("KO-"));
    }

    @Test
    void refusesAWrongPin() throws Exception {
        // verifyPin and changePin throw on a refused PIN, while generateKey reports it as a KO-
        // string.
        assertThrows(CapiPKCS11Exception.class, () -> CardUtils.verifyPin(card, "00000"));
        assertThrows(CapiPKCS11Exception.class, () -> CardUtils.changePin(card, "00000", "11111"));
        assertTrue(CardUtils.generateKey(card, "00000", CardUtils.KEY_AUTH, CardUtils.DSKEY_SIZE).startsWith("KO-"));
        // The default PIN still works after these refused tries, so later tests can log in.
        assertTrue(CardUtils.verifyPin(card, PIN));
    }

    @Test
    void reportsMissingKeysAndCertificates() throws Exception {
        // A missing ID gives KO from the exists checks, 0 from existObject, an empty string from
        // retrieveCertificate and a KO- message from the others.
        assertEquals("KO", CardUtils.existsKey(card, "NONE0", PIN, true));
        assertEquals(0, CardUtils.existObject(card, new long[] { 0L, 258L }, new Object[] { PKCS11Object.PRIVATE_KEY, "NONE0" }, PIN));
        assertEquals("KO-chiave non trovata", CardUtils.retrieveKeyModulus(card, "NONE0", PIN, false));
        assertTrue(CardUtils.createCSR_CNS(card, PIN, "TINIT-RSSMRA", "NONE0", "IT", "", "Mario", "Rossi", "", "", "", "", "", "", "")
                .startsWith("KO-"));
        assertEquals("KO", CardUtils.existsCert(card, "NONE0", PIN));
        assertEquals("", CardUtils.retrieveCertificate(card, "NONE0"));
    }

    @Test
    void loadsTheKeyModuleWhenNoReaderHasACard() throws Exception {
        // the key module, found in driver.folder, is SoftHSM here
        Path drivers = Files.createTempDirectory(Path.of("target"), "drivers");
        // The symbolic link makes the SoftHSM module appear under the file name the key-module
        // family looks for in driver.folder.
        Files.createSymbolicLink(drivers.resolve("libbit4xpki.so"), Path.of(SoftHsm.MODULE));
        System.setProperty("driver.folder", drivers.toAbsolutePath().toString());
        CardUtilsConfig conf = new CardUtilsConfig();
        conf.setRuntimeType(0);
        // SoftHSM's slots do not carry the key's terminal name, so no card is listed
        assertTrue(CardUtils.retrieveCardListV2(conf).isEmpty());
        // Even with no card listed, the key-module family has selected_lib set.
        CardFamily keyModule = CardService.getInstance().getCardStore().getCardFamilies().stream()
                .filter(f -> f.getName().equals("ArubaKeyModule")).findFirst().orElseThrow();
        assertNotNull(keyModule.getSelected_lib());
    }

    @Test
    void reportsNoCard() throws Exception {
        // A null card is reported through a KO- result rather than an exception.
        assertTrue(CardUtils.generateKey(null, CardUtils.KEY_DS, CardUtils.DSKEY_SIZE).startsWith("KO-"));
        assertTrue(CardUtils.installX509(null, "DS0", "").startsWith("KO-"));
    }
}
