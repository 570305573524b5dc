/*
 * Drives smart cards through PKCS#11 from static methods. Discovery reads the ATRs of inserted
 * cards and matches them, or a configured override library, to card families in the shared card
 * store. It then initialises each family's native module and collects a Card for every slot with a
 * token, leaving out a blacklisted serial. Card operations mostly follow one pattern: open a
 * serial read-write session on the card's slot, clear any earlier login, log in as user or
 * security officer, do the work, then log out and close in a finally block. The operations cover
 * PIN/PUK checks and changes, RSA key-pair generation, certificate and PDATA data-object install,
 * read and delete, ID listings, and Base64 PKCS#10 requests signed through a TokenSpi session on
 * the same card. Most string-returning methods report failure as text starting with KO- rather
 * than throwing, and the blacklist serial and the custom override family are static state shared
 * by every call.
 */
package it.ralvanex.ca.pkcs11.card;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenHelper;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
import it.sellatec.ellips.util.ATR;
import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.nat.NativePKCS11;
import com.sun.jna.Platform;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.pcsc.SCardUtils;
import it.ralvanex.ca.utils.ConfigParameter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

import sun.security.pkcs11.wrapper.PKCS11Constants;

@Deprecated
public class CardUtils {

    /**
     * Key type selectors for generateKey. generateKeyPairInSession maps each one to a fixed prefix
     * used for both the CKA_ID and the labels. Every type other than KEY_DS also gets
     * encrypt/decrypt and wrap/unwrap enabled on the generated pair.
     */
    public static final int KEY_DS = 0;
    public static final int KEY_AUTH = 1;
    public static final int KEY_CNS = 2;
    public static final int KEY_P11 = 3;

    /**
     * Modulus bit lengths a caller can pass as keysize. generateKeyPairInSession discards any
     * generated pair whose modulus bitLength differs from the requested value, so the number
     * passed must be one the token can really produce.
     */
    public static final int CNSKEY_SIZE = 1024;
    public static final int DSKEY_SIZE = 2048;

    /**
     * Serial left out of discovery. retrieveCardMap compares each found card's serial to it
     * ignoring case. While it is null, equalsIgnoreCase returns false for every card, so nothing
     * is excluded.
     */
    private static String blackListSerial;

    /**
     * Family built around a P11Override library path. It is kept across calls so identifyModules
     * can reuse it when the same path is requested again. When the path changes, the old module is
     * finalized and the family is removed from the card store.
     */
    private static CardFamily customFamily = null;

    private static final Logger log = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Messages that retrieveCardMap uses for its IOExceptions, so a caller can compare
     * getMessage() against them to tell no card, no module and no loaded instance apart.
     */
    public static final String NO_CARD_DETECTED = "No card detected";
    public static final String NO_MODULE_LOADED = "No module loaded";
    public static final String NO_DRIVER_INIT = "No driver initialized for identified modules";
    public static final String NO_CARD_LOADED = "No card loaded";

    public static final String NO_VALID_URL = "Not valid URL:";

    /**
     * Singleton whose card store supplies the family list that identifyModules reads and edits,
     * and whose getFromAtr maps a reader ATR to a family match.
     */
    private static CardService cardService = CardService.getInstance();

    /** imposta il seriale della card in blacklist
     * @param serial
     * @return 0 se l'impostazione ha avuto successo, -1 se non è stato possibile impostare la blacklist
     */
    @Deprecated
    public static int SetBlackList(String serial) {
        try {

            // Only retrieveCardMap runs made after this assignment see the new serial. Passing
            // null clears the exclusion.
            blackListSerial = serial;

            return 0;

        } catch (Exception ex) {
            return -1;
        }
    }

     /** cerco tutte le card presenti in lettori nel sistema
      *
      * @return Lista delle card rilevate
      * @throws CapiPKCS11Exception
      */
     public static List<Card> retrieveCardListV2(ConfigParameter config) throws CapiPKCS11Exception {

         // Copies just three settings into a CardUtilsConfig: the override path, the ignore-ATR
         // flag and the runtime type. Discovery runs on that object, and every found card keeps it
         // through setSetup so refreshCard can repeat the same discovery later.
         CardUtilsConfig conf = new CardUtilsConfig();

         conf.setP11Override(config.getP11Override());
         conf.setIgnoreATR(config.getIgnoreAtr());
         conf.setRuntimeType(config.getRuntimeType());

         return retrieveCardListV2(conf);

     }

    /** cerco tutte le card presenti in lettori nel sistema
     *
     * @return Lista delle card rilevate
     * @throws CapiPKCS11Exception
     */
    public static List<Card> retrieveCardListV2(CardUtilsConfig config) throws CapiPKCS11Exception {
        // Flattens the per-family map into one list. The order of families follows HashMap
        // iteration, so callers should not rely on a card's position across runs.
        List<Card> cardList = new ArrayList<>();
        try {
            Map<CardFamily, List<Card>> cardMapList = retrieveCardMap(config);
            for (List<Card> cards : cardMapList.values()) {
                cardList.addAll(cards);
            }
        } catch (IOException ioex) {
            log.error("Errore metodo retrieveCardMap(): " + ioex.getMessage(), ioex);
            cardList.clear();
        }
        return cardList;
    }


    /**
     * Repeats discovery with the configuration that originally found the card and returns the
     * fresh Card with the same serial. It returns null when nothing matches, when the card has no
     * configuration, or when anything fails, because every Throwable is caught and only logged.
     */
    public static Card refreshCard(Card card) {
        Card refreshCard = null;
        try {
            // getConf() takes precedence over getSetup(). A card carrying neither gets the 1003
            // CapiException, which the catch below turns into a logged error and a null result.
            if (card.getSetup() != null || card.getConf() != null) {
            	List<Card> cards = null;
            	if (card.getConf() != null) {
            		cards = retrieveCardListV2(card.getConf());
            	} else {
                    cards = retrieveCardListV2(card.getSetup()); 
            	}
                if (cards.size() > 0) {
                    log.info("scandisco l'elenco delle card");
                    for (int i = 0; i < cards.size(); i++) {
                        // confronta per seriale con una richiesta fatta precedentemente
                        log.info("confronto il seriale card con il seriale previsto dalla richiesta di rinnovo");
                        // The serial comparison is exact and case-sensitive, unlike the blacklist
                        // check in retrieveCardMap, and the first card in list order that matches
                        // is returned.
                        if (cards.get(i).getSerial().equals(card.getSerial())) {
                            log.info("card individuata");
                            refreshCard = cards.get(i);
                            break;
                        }
                    }
                }

            } else {
                throw new CapiException("Card without any configuration!", 1003);
            }
        } catch (Throwable ex) {
            log.error("Errore in fase di recupero card valida: " + ex.getMessage());
        }
        return refreshCard;
    }

    /**
     * Checks a user PIN by really logging in. It returns true when the login succeeds. It returns
     * false only when card is null or openSession yields null. A failed login is rethrown as
     * CapiPKCS11Exception rather than turned into false.
     */
    public static boolean verifyPin(Card card, String pin) throws CapiPKCS11Exception, IOException {
        boolean pinVerify = false;

        if (card != null) {

            NativePKCS11 slotNPKCS11 = null;

            try {
                // Gets the family's native module first. The outer finally calls libFinalizePublic
                // on it, so the module is finalized even when opening the session or logging in
                // throws.
                slotNPKCS11 = card.getCardFamily().getPKCS11(true);

                // sessione di login (6 = CKF_SERIAL_SESSION | CKF_RW_SESSION)
                PKCS11Session session = null;

                // Flags 6 request a serial, read-write session. When openSession returns null, the
                // PIN is never tried and the method returns false.
                if ((session = card.getSlot().openSession(6L, null, null)) != null) {

                    try {

                        // PKCS#11 login state is shared by all sessions of an application, so any
                        // earlier login is cleared first. A logout error, usually because nobody
                        // was logged in, is only logged.
                        try {
                            session.logout();
                        } catch (CapiPKCS11Exception ex) {
                            log.debug(ex.getMessage());
                        }

                        // The false argument selects a user login. changePuk and initPin pass true
                        // to log in as security officer.
                        session.login(false, pin);

                        pinVerify = true;

                    } catch (CapiPKCS11Exception pkcs11Ex) {
                        log.debug(pkcs11Ex.getMessage());
                        throw pkcs11Ex;
                    } finally {
                        // Logout and close always run, so a failed verification does not leave the
                        // token logged in for later callers.
                        if (session != null) {
                            try {
                                session.logout();
                            } catch (CapiPKCS11Exception pkcs11Ex) {
                                log.debug(pkcs11Ex.getMessage());
                            }
                            session.close();
                        }
                    }
                }

            } finally {
                if (slotNPKCS11 != null) {
                    slotNPKCS11.libFinalizePublic();
                }
            }
        }
        return pinVerify;
    }

    /** reset del pin e del puk
     *
     * @return 1 se ok, -2 se fallisce il cambio PUK, -3 se fallisce l'inizializzazione del PIN
     */
    public static int ResetPinPuk(Card card, String newpin) throws CapiPKCS11Exception {
        // -1 remains only for a null card. A CapiPKCS11Exception from initPin or changePuk
        // propagates instead of becoming -2 or -3. Those two codes appear only when the helper
        // returned false after a non-PKCS#11 exception.
        int resetPinPuk = -1;

        if (card != null) {
            // Argument order matters. initPin gets newpin as its SO credential and the family
            // default PIN as the user PIN to set. changePuk then gets newpin as the old SO value
            // and the family default PUK as the new one. So after success the card holds the
            // default PIN and the default PUK, and the caller's value acted as the current PUK.
            if (initPin(card, newpin, card.getCardFamily().getDefaultPIN())) {
                if (changePuk(card, newpin, card.getCardFamily().getDefaultPUK())) {
                    resetPinPuk = 1;
                } else {
                    resetPinPuk = -2;
                }
            } else {
                resetPinPuk = -3;
            }
        }

        return resetPinPuk;
    }

    /**
     * Returns the first 8 characters of the decrypted block, or a KO- string when decoding or
     * decryption fails.
     */
    public static String DecryptCodiceUtente(String key, String data) {
        String codiceUtente = "";

        // If decryptAes itself returns its KO- text, substring(0, 8) cuts it to "KO-Error", so the
        // caller still sees a KO- prefix.
        try {
            // AES256 decryption
            byte[] keyb = key.getBytes("UTF-8");
            // data must decode to at least 32 bytes, since decryptAes reads bytes 0 to 31. A
            // shorter input throws ArrayIndexOutOfBoundsException, which the catch reports as a
            // KO- string.
            byte[] base64data = Base64.decode(data.getBytes("UTF-8"));

            // get only first 8 characters for codice utente
            codiceUtente = CardUtils.decryptAes(keyb, base64data).substring(0, 8);

        } catch (Exception ex) {
            codiceUtente = "KO-Errore in fase di decifratura: " + ex.getMessage();
        }

        return codiceUtente;
    }

    /**
     * Same decryption as DecryptCodiceUtente but keeps 5 characters. A KO- text from decryptAes is
     * cut to "KO-Er", still recognisable by its prefix.
     */
    public static String DecryptPIN(String key, String data) {
        String codiceUtentePIN = "";

        try {
            // AES256 decryption
            byte[] keyb = key.getBytes("UTF-8");
            byte[] base64data = Base64.decode(data.getBytes("UTF-8"));

            // get only first 5 characters for codice utente PIN
            codiceUtentePIN = CardUtils.decryptAes(keyb, base64data).substring(0, 5);

        } catch (Exception ex) {
            codiceUtentePIN = "KO-Errore in fase di decifratura: " + ex.getMessage();
        }

        return codiceUtentePIN;
    }

    /**
     * Same key handling and input format as DecryptCodiceUtente, keeping the first 8 characters of
     * the decrypted block.
     */
    public static String DecryptPUK(String key, String data) {
        String codiceUtentePUK = "";

        try {
            // AES256 decryption
            byte[] keyb = key.getBytes("UTF-8");
            byte[] base64data = Base64.decode(data.getBytes("UTF-8"));

            // get only first 8 characters for codice utente PUK
            codiceUtentePUK = CardUtils.decryptAes(keyb, base64data).substring(0, 8);

        } catch (Exception ex) {
            codiceUtentePUK = "KO-Errore in fase di decifratura: " + ex.getMessage();
        }

        return codiceUtentePUK;
    }

    /** AES-CBC decryption: the IV is taken from the first 8 bytes of data (zero padded), the
     *  cipher text from bytes 16..31; the key is the SHA-256 of the passed key */
    private static String decryptAes(byte key[], byte[] data) {

        // Exactly one 16-byte AES block is decrypted, so at most 16 plaintext characters exist.
        // Callers keep 5 or 8 of them.
        byte[] plainText = new byte[16];
        byte[] IV = new byte[16];
        byte[] cipherText = new byte[16];

        String result = "";

        // Splits the input in one pass: indices 0 to 7 go to IV[0..7], IV[8..15] become zero, and
        // indices 16 to 31 form the cipher block. Input bytes 8 to 15 are never read, and anything
        // past index 31 is ignored. For example, a 48-byte input still decrypts only bytes 16 to
        // 31.
        for (int count = 0; count < 32; count++) {
            if (count < 16) {
                if (count > 7) {
                    IV[count] = 0;
                } else {
                    IV[count] = data[count];
                }
            } else {
                cipherText[count - 16] = data[count];
            }
        }

        AESEngine engine = new AESEngine();

        CBCBlockCipher cbcEngine = new CBCBlockCipher(engine);
        // The first attempt uses PaddedBufferedBlockCipher's default PKCS7 padding. A padding
        // failure leads to the ZeroBytePadding retry in the catch.
        PaddedBufferedBlockCipher zeroPaddingCipher = new PaddedBufferedBlockCipher(cbcEngine);

        try {

            // The key bytes are turned back into a String with the platform charset, and
            // sha256Bytes hashes that String's ISO-8859-1 bytes into a 32-byte AES-256 key. For an
            // ASCII key this equals the SHA-256 of the key text.
            zeroPaddingCipher.init(false, new ParametersWithIV(new KeyParameter(sha256Bytes(new String(key))), IV));
            // When decrypting, the buffered cipher holds back the last block for unpadding.
            // Feeding exactly 16 bytes therefore normally returns size 0, and the plaintext is
            // written only by doFinal.
            int size = zeroPaddingCipher.processBytes(cipherText, 0, 16, plainText, 0);

            if (size == 0) {
                // null-pading or exact data size + block padding
                zeroPaddingCipher.doFinal(plainText, size);
            }

            // The whole 16-byte buffer is decoded with the platform charset. Bytes beyond what
            // doFinal wrote keep their initial zero value and become NUL characters in the string.
            result = new String(plainText);
        } catch (Exception ex) {

            // Only the exact Bouncy Castle padding-failure message triggers the retry with
            // zero-byte padding. Every other failure becomes a KO- string straight away.
            if (ex.getMessage().equals("pad block corrupted")) {

                // A fresh CBC wrapper on the same AES engine. The init call below sets the key and
                // IV again, so nothing from the failed attempt carries over.
                cbcEngine = new CBCBlockCipher(engine);

                try {
                    // ZeroBytePadding strips trailing zero bytes instead of checking a padding
                    // count, so any final block passes without a padding error.
                    zeroPaddingCipher = new PaddedBufferedBlockCipher(cbcEngine, new ZeroBytePadding());
                    zeroPaddingCipher.init(false, new ParametersWithIV(new KeyParameter(sha256Bytes(new String(key))), IV));

                    int size = zeroPaddingCipher.processBytes(cipherText, 0, 16, plainText, 0);

                    if (size == 0) {
                        // null-pading or exact data size + block padding
                        zeroPaddingCipher.doFinal(plainText, size);
                    }

                    result = new String(plainText);
                } catch (Exception ex2) {
                    result = "KO-Errore in fase di decifratura: " + ex2.getMessage();
                }
            } else {
                result = "KO-Errore in fase di decifratura: " + ex.getMessage();
            }
        }

        return result;
    }

    /** salvo il certificato passato come parametro sulla card 
     * 
     * @param pin normalmente vuoto, diversamente fornire pin card
     */
    public static String installX509(Card card, String pin, String label, String cert) {
    	// Passes the caller's PIN through. A null or empty PIN makes installCertificate log in
    	// with the family default PIN.
    	return installCertificate(card, pin, label, cert);
    }

    /** salvo il certificato passato come parametro sulla card 
     * 
     */
    public static String installX509(Card card, String label, String cert) {
    	// The empty PIN makes installCertificate log in with the family default PIN.
    	return installCertificate(card, "", label, cert);
    }

    /**
     * @param pin   può essere nullo . altrimenti viene usato se non nullo , o viene usato il PIN di default fornito da cardFamily
     */
    private static String installCertificate(Card card, String pin, String label, String cert) {

        // Built up step by step. It becomes "OK" once createObject succeeds, otherwise a KO-
        // message naming the failed phase. It stays empty when openSession returns null, because
        // the whole block is then skipped.
        String installCertireturn = "";

        if (card != null) {

            try {

                // Runs a fresh discovery pass first. The session below is still opened on the slot
                // of the Card object passed in.
                refreshCard(card);

                PKCS11Session session = null;

                // Flags 6 request a serial, read-write session, needed because createObject writes
                // a token object.
                if ((session = card.getSlot().openSession(6L, null, null)) != null) {

                    try {

                        // login to the token
                        try {
                            session.logout();
                        } catch (CapiPKCS11Exception ex) {
                            log.debug(ex.getMessage());
                        }

                        // An empty or null PIN means the family default PIN. Any other value is
                        // used as given.
                        if (pin == null || pin.equals("")) {
                            session.login(false, card.getCardFamily().getDefaultPIN());
                        } else {
                            session.login(false, pin);
                        }

                        // The install goes ahead only when hasObject returns 0 for a certificate
                        // whose CKA_ID is label. Any other result, including -1 for a failed
                        // search, is reported as a certificate already present for that key.
                        if (hasObject(session, new long[]{PKCS11Constants.CKA_CLASS, PKCS11Constants.CKA_ID}, new Object[]{PKCS11Object.CERTIFICATE, label}) == 0) {

							CertificateFactory cf = CertificateFactory.getInstance("X.509");
							// cert must be the Base64 of the certificate encoding. A parse failure
							// is caught by the generic Exception handler and reported as an
							// installation error.
							X509Certificate crt = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(cert)));

							// CKA_SERIAL_NUMBER receives the DER encoding of the INTEGER, with its
							// tag and length bytes, not just the magnitude.
							ASN1Integer serialNumber = new ASN1Integer(crt.getSerialNumber());

							if (crt != null) {

								// The template marks the certificate public (CKA_PRIVATE false)
								// and persistent (CKA_TOKEN true). The label's UTF-8 bytes serve
								// as both CKA_ID and CKA_LABEL, so lookups by that ID in
								// retrieveCertificate and destroyCert find it.
								long[] attributes = new long[]{
									PKCS11Constants.CKA_CLASS,
									PKCS11Constants.CKA_CERTIFICATE_TYPE,
									PKCS11Constants.CKA_PRIVATE,
									PKCS11Constants.CKA_TOKEN,
									PKCS11Constants.CKA_SERIAL_NUMBER,
									PKCS11Constants.CKA_ID,
									PKCS11Constants.CKA_LABEL,
									PKCS11Constants.CKA_VALUE,
									PKCS11Constants.CKA_ISSUER,
									PKCS11Constants.CKA_SUBJECT
								};

								// Values line up by position with the attribute array above.
								// Issuer and subject are the DER names taken from the certificate
								// itself, not from caller input.
								Object[] values = new Object[]{
									PKCS11Object.CERTIFICATE,
									PKCS11Object.X_509,
									PKCS11Object.FALSE,
									PKCS11Object.TRUE,
									serialNumber.getEncoded("DER"),
									label.getBytes("UTF-8"),
									label.getBytes("UTF-8"),
									crt.getEncoded(),
									PrincipalUtil.getIssuerX509Principal(crt).getEncoded(),
									PrincipalUtil.getSubjectX509Principal(crt).getEncoded()};

								try {
									// A token refusal, for example because the card is full or the
									// template is rejected, becomes "KO-" plus the token's
									// message. The session is still closed in the finally.
									session.createObject(attributes, values);
									installCertireturn = "OK";
								} catch (CapiPKCS11Exception cPKCS11Ex) {
									log.debug(cPKCS11Ex.getMessage());
									installCertireturn = "KO-" + cPKCS11Ex.getMessage();
								}
							} else {
								installCertireturn = "KO-" + "Errore in fase di generazione dell'oggetto X509";
							}
                        } else {
                            installCertireturn = "KO-" + "La card contiene gi\u00e0 un certificato con la chiave indicata";
                        }
                    } catch (CapiPKCS11Exception cPKCS11Ex) {
                        // A CapiPKCS11Exception reaching this point comes from login, the search
                        // or certificate handling. All of these are reported with the same
                        // login-error text.
                        log.debug(cPKCS11Ex.getMessage());
                        installCertireturn = "KO-" + "Errore in fase di login alla card";
                    } catch (Exception ex) {
                        // Certificate parsing, encoding and other non-PKCS#11 failures end here
                        // with the generic installation error.
                        installCertireturn = "KO-" + "Errore in fase di installazione del certificato";
                    } finally {
                        // Logout errors are only logged, so close still runs whatever happened
                        // above.
                        if (session != null) {
                            try {
                                session.logout();
                            } catch (CapiPKCS11Exception pkcs11Ex) {
                                log.debug(pkcs11Ex.getMessage());
                            }
                            session.close();
                        }
                    }
                }

            } catch (CapiPKCS11Exception pkcs11Ex) {
                // Reached when openSession throws, so the error is reported as a card-access
                // failure rather than a login failure.
                log.debug(pkcs11Ex.getMessage());
                installCertireturn = "KO-" + "Errore in fase di accesso alla card";
            }

        } else {
            // A null card is reported without touching any hardware.
            installCertireturn = "KO-" + "Nessuna card individuata";
        }

        return installCertireturn;
    }

    public static String ChangePinPuk(Card card, String oldpin, String newpin, String oldpuk, String newpuk)
            throws CapiPKCS11Exception {

        // changePuk runs only after changePin returned true. A CapiPKCS11Exception in either call
        // propagates. KO- results therefore come only from a null card or from non-PKCS#11
        // failures inside the helpers.
        String changePinPuk = "";

        if (changePin(card, oldpin, newpin)) {
            if (changePuk(card, oldpuk, newpuk)) {
                changePinPuk = "OK";
            } else {
                changePinPuk = "KO-" + "Fallito changePuk";
            }
        } else {
            changePinPuk = "KO-" + "Fallito changePin";
        }

        return changePinPuk;
    }

    public static boolean changePin(Card card, String oldpin, String newpin) throws CapiPKCS11Exception {
        // True only after both the login with oldpin and setPIN succeed. A CapiPKCS11Exception is
        // rethrown, and any other exception yields false.
        boolean changePin = false;

        if (card != null) {

            // Repeats discovery before working. The session is then opened on the slot of the Card
            // passed in.
            refreshCard(card);

            // sessione di login
            PKCS11Session session = card.getSlot().openSession(6L, null, null);

            try {

                try {
                    session.logout();
                } catch (CapiPKCS11Exception pkcs11Ex) {
                    log.debug(pkcs11Ex.getMessage());
                }

                // The user login with the current PIN must succeed first. setPIN then changes the
                // PIN of the logged-in user, which is why oldpin is supplied a second time.
                session.login(false, oldpin);

                // if login ok I want change pin...
                session.setPIN(oldpin, newpin);

                changePin = true;

            } catch (CapiPKCS11Exception pkcs11Ex) {
                log.debug(pkcs11Ex.getMessage());
                throw pkcs11Ex;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                changePin = false;
            } finally {
                // The finally still runs when the exception is rethrown above, so the session is
                // never left open.
                if (session != null) {
                    try {
                        session.logout();
                    } catch (CapiPKCS11Exception pkcs11Ex) {
                        log.debug(pkcs11Ex.getMessage());
                    }
                    session.close();
                }
            }
        }

        return changePin;
    }

    public static boolean changePuk(Card card, String oldpuk, String newpuk) throws CapiPKCS11Exception {
        // True only after the SO login and setPIN succeed. PKCS#11 failures are rethrown, and
        // other exceptions give false.
        boolean changePuk = false;

        if (card != null) {

            refreshCard(card);

            // sessione di login
            PKCS11Session session = card.getSlot().openSession(6L, null, null);

            try {

                try {
                    session.logout();
                } catch (CapiPKCS11Exception pkcs11Ex) {
                    log.debug(pkcs11Ex.getMessage());
                }

                // if ok and logon as SO I want change PUK ...
                session.login(true, oldpuk);

                // setPIN changes the credential of whoever is logged in. After an SO login that is
                // the SO credential, which these methods treat as the PUK.
                session.setPIN(oldpuk, newpuk);

                changePuk = true;

            } catch (CapiPKCS11Exception pkcs11Ex) {
                log.debug(pkcs11Ex.getMessage());
                throw pkcs11Ex;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                changePuk = false;
            } finally {
                if (session != null) {
                    try {
                        session.logout();
                    } catch (CapiPKCS11Exception pkcs11Ex) {
                        log.debug(pkcs11Ex.getMessage());
                    }
                    session.close();
                }
            }
        }

        return changePuk;
    }

    public static boolean initPin(Card card, String puk, String newpin) throws CapiPKCS11Exception {
        // True after the SO login and initPIN succeed. A CapiPKCS11Exception is rethrown, and any
        // other exception gives false.
        boolean initPin = false;

        if (card != null) {

            refreshCard(card);

            // sessione di login
            PKCS11Session session = card.getSlot().openSession(6L, null, null);

            try {

                try {
                    session.logout();
                } catch (CapiPKCS11Exception pkcs11Ex) {
                    log.debug(pkcs11Ex.getMessage());
                }

                // if ok and logon as SO I want change pin ...
                session.login(true, puk);
                // initPIN is the PKCS#11 call for setting the user PIN without knowing the old
                // one, and tokens allow it only in an SO session. That is why the login above uses
                // the SO role with puk.
                session.initPIN(newpin);

                initPin = true;

            } catch (CapiPKCS11Exception pkcs11Ex) {
                log.debug(pkcs11Ex.getMessage());
                throw pkcs11Ex;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                initPin = false;
            } finally {
                if (session != null) {
                    try {
                        session.logout();
                    } catch (CapiPKCS11Exception pkcs11Ex) {
                        log.debug(pkcs11Ex.getMessage());
                    }
                    session.close();
                }
            }
        }

        return initPin;
    }

    /** genera coppia di chiavi (AUTH o DS) sulla card 
     * 
     */
    public static String generateKey(Card card, int type, int keysize) {
    	// Uses the family default PIN and start index -1, which generateKeyPairInSession clamps to
    	// 0.
    	return generateKeyOnCard(card, "", type, keysize, -1);
    }

    /** genera coppia di chiavi (AUTH, DS o P11) sulla card a partire dal label
     * 
     * @param pin Può essere vuoto altrimenti viene usato il PIN fornito
     */
    public static String generateKey(Card card, String pin, int type, int keysize) {
    	// An empty PIN selects the family default PIN. The start index -1 is clamped to 0.
    	return generateKeyOnCard(card, pin, type, keysize, -1);
    }

    /** genera coppia di chiavi (AUTH, DS o P11) sulla card a partire dal label
     * 
     * @param pin Può essere vuoto altrimenti viene usato il PIN fornito
     */
    public static String generateKey(Card card, String pin, int type, int keysize, int iniKeyIndex) {
    	// iniKeyIndex sets the first ID suffix tried. Negative values behave like 0.
    	return generateKeyOnCard(card, pin, type, keysize, iniKeyIndex);
    }

    /*** genera la chiave specificata (AUTH, DS, CNS, P11)
    *
    * @param type tipo della chiave da generare
    * @param keysize dimensione della chiave
    * @param pin se vuoto viene usato il PIN di default, altrimenti viene usato il PIN fornito
    * @param iniKeyIndex indice iniziale del label/id
    * @return
    */
   private static String generateKeyOnCard(Card card, String pin, int type, int keysize, int iniKeyIndex) {

       // The result is the new private key's ID from generateKeyPairInSession, or a KO- string
       // carrying this class name and the failure message. It stays empty if openSession returns
       // null.
       String generateKeyReturn = "";

       if (card != null) {

           try {

               // Repeats discovery. The session below is opened on the slot of the Card passed in.
               refreshCard(card);

               // sessione di login
               PKCS11Session session = null;

               // Flags 6 give a read-write session, which key-pair generation needs because it
               // creates token objects.
               if ((session = card.getSlot().openSession(6L, null, null)) != null) {
                   try {

                       // A non-empty PIN wins. Otherwise the family default PIN is used.
                       if (pin != null && !pin.equals("")) {
                           login(session, pin);
                       } else {
                           login(session, card.getCardFamily().getDefaultPIN());
                       }

                       // if ok generate key...
                       generateKeyReturn = generateKeyPairInSession(session, type, keysize, card.getCardFamily().getSelected_lib().getDrive(), iniKeyIndex);

                   } catch (Exception e) {
                       // Login failures also land here because login is inside this try, so the
                       // KO- text may describe either a login or a generation error.
                       generateKeyReturn = "KO-" + CardUtils.class.getName() + "-" + e.getMessage();
                   }

               }

                // logout
                if (session != null) {
                    try {
                        session.logout();
                    } catch (CapiPKCS11Exception pkcs11Ex) {
                        log.debug(pkcs11Ex.getMessage());
                    }
                    session.close();
                }

           } catch (CapiPKCS11Exception ex) {
               // Reached when openSession throws. No session exists, so there is nothing to close.
               log.debug(ex.getMessage());
               generateKeyReturn = "KO-" + CardUtils.class.getName() + "-" + ex.getMessage();
           } catch (Exception ex) {
               generateKeyReturn = "KO-" + CardUtils.class.getName() + "-" + ex.getMessage();
           }
       } else {
           generateKeyReturn = "KO-" + CardUtils.class.getName() + "-Errore nessuna card individuata";
       }

       return generateKeyReturn;
   }

    /** genera la coppia di chiavi e restituisce l'ID della nuova chiave privata */
    private static String generateKeyPairInSession(PKCS11Session session, int keyType, int publicKeyBitLength, String libraryDrive, int iniIndex) {

        // Negative start indices, such as the -1 from the short overloads, become 0. With iniIndex
        // 3 the first candidate ID ends in 3.
        int keyIndex = Math.max(0, iniIndex);

        String keyId = "";
        String publicKeyLabel = "";
        String privateKeyLabel = "";

        // Remains the result if the pair is generated but no private-key ID is found in the
        // after-list that was missing from the before-list.
        String generateKeyReturn = "KO-Errore generico in fase di generazione chiave";

        // Set when the ID search runs out of indices. Generation is then skipped and the
        // exhausted-list message is kept.
        boolean exit = false;

        try {

            if (session != null) {

                // Snapshot of the private-key IDs before generating. The new key is later
                // identified as the one ID that appears only in the list taken afterwards.
                ObjectsInfo idsBefore = listObjectIds(session, true);

                // Each type gives a prefix plus the index, used for the ID and both labels. For
                // example, KEY_AUTH with index 0 gives AUTH0. For KEY_DS the prefix depends on a
                // substring of the library drive path. An unknown type leaves all three strings
                // empty.
                switch (keyType) {

                    case KEY_DS:
                        // key label and id setup
                        if (libraryDrive.contains("asepkcs")) {
                            keyId = "Firma" + String.valueOf(keyIndex);
                            publicKeyLabel = "Firma" + String.valueOf(keyIndex);
                            privateKeyLabel = "Firma" + String.valueOf(keyIndex);
                        } else {
                            keyId = "DS" + String.valueOf(keyIndex);
                            publicKeyLabel = "DS" + String.valueOf(keyIndex);
                            privateKeyLabel = "DS" + String.valueOf(keyIndex);
                        }
                        break;
                    case KEY_AUTH:
                        keyId = "AUTH" + String.valueOf(keyIndex);
                        publicKeyLabel = "AUTH" + String.valueOf(keyIndex);
                        privateKeyLabel = "AUTH" + String.valueOf(keyIndex);
                        break;
                    case KEY_CNS:
                        keyId = "CNS" + String.valueOf(keyIndex);
                        publicKeyLabel = "CNS" + String.valueOf(keyIndex);
                        privateKeyLabel = "CNS" + String.valueOf(keyIndex);
                        break;
                    case KEY_P11:
                        keyId = "FP11" + String.valueOf(keyIndex);
                        publicKeyLabel = "FP11" + String.valueOf(keyIndex);
                        privateKeyLabel = "FP11" + String.valueOf(keyIndex);
                        break;
                }

                // Search template used to skip IDs already held by a private key. Only the CKA_ID
                // slot changes between iterations.
                long[] atts = new long[]{
                        PKCS11Constants.CKA_CLASS,
                        PKCS11Constants.CKA_ID
                };

                Object[] attValues = new Object[]{
                        PKCS11Object.PRIVATE_KEY,
                        keyId
                };

                // Moves to the next index while a private key with the candidate ID exists. A
                // hasObject result of -1 stops the loop and the current ID is used. For example,
                // with DS0 and DS1 on the card and start 0, the loop ends on DS2.
                while (!exit && hasObject(session, atts, attValues) == 1) {

                    keyIndex++;

                    switch (keyType) {

                        case KEY_DS:
                            // key label and id setup
                            if (libraryDrive.contains("asepkcs")) {
                                keyId = "Firma" + String.valueOf(keyIndex);
                                publicKeyLabel = "Firma" + String.valueOf(keyIndex);
                                privateKeyLabel = "Firma" + String.valueOf(keyIndex);
                            } else {
                                keyId = "DS" + String.valueOf(keyIndex);
                                publicKeyLabel = "DS" + String.valueOf(keyIndex);
                                privateKeyLabel = "DS" + String.valueOf(keyIndex);
                            }
                            break;
                        case KEY_AUTH:
                            keyId = "AUTH" + String.valueOf(keyIndex);
                            publicKeyLabel = "AUTH" + String.valueOf(keyIndex);
                            privateKeyLabel = "AUTH" + String.valueOf(keyIndex);
                            break;
                        case KEY_CNS:
                            keyId = "CNS" + String.valueOf(keyIndex);
                            publicKeyLabel = "CNS" + String.valueOf(keyIndex);
                            privateKeyLabel = "CNS" + String.valueOf(keyIndex);
                            break;
                        case KEY_P11:
                            keyId = "FP11" + String.valueOf(keyIndex);
                            publicKeyLabel = "FP11" + String.valueOf(keyIndex);
                            privateKeyLabel = "FP11" + String.valueOf(keyIndex);
                            break;
                    }

                    // Keeps the search template in step with the candidate just built. The class
                    // stays PRIVATE_KEY.
                    attValues[1] = keyId;

                    // The limit is checked after the next ID is built. When DS9 is taken, the loop
                    // builds DS10, sees index 10 > 9 and stops with the exhausted-list error
                    // without generating. Indices 0 to 9 are therefore usable.
                    if (keyIndex > 9) {
                        generateKeyReturn = "KO-" + CardUtils.class.getName() + "Errore in fase di generazione chiave: elenco chiavi esaurito";
                        exit = true;
                    }
                }
                if (!exit) {
                    // ready to generate ...
                    Boolean allowEncryptDecrypt = false;
                    Boolean allowWrapUnwrap = false;

                    if (keyType != CardUtils.KEY_DS) {
                        allowEncryptDecrypt = true;
                        allowWrapUnwrap = true;
                    }

                    // Public template: persistent, not private, labelled, with verify and
                    // verify-recover on. The token is asked for the modulus size and the public
                    // exponent.
                    long[] atts_p = new long[]{
                            PKCS11Constants.CKA_CLASS,
                            PKCS11Constants.CKA_ID,
                            PKCS11Constants.CKA_PRIVATE,
                            PKCS11Constants.CKA_TOKEN,
                            PKCS11Constants.CKA_LABEL,
                            PKCS11Constants.CKA_ENCRYPT,
                            PKCS11Constants.CKA_VERIFY,
                            PKCS11Constants.CKA_WRAP,
                            PKCS11Constants.CKA_MODULUS_BITS,
                            PKCS11Constants.CKA_PUBLIC_EXPONENT,
                            PKCS11Constants.CKA_VERIFY_RECOVER
                    };

                    // 65537 via BigInteger.toByteArray gives the three big-endian bytes 01 00 01.
                    // CKA_ID holds keyId's bytes in the platform charset, and publicKeyBitLength
                    // is passed as a boxed Integer.
                    Object[] attp_Values = new Object[]{
                            PKCS11Object.PUBLIC_KEY,
                            keyId.getBytes(),
                            PKCS11Object.FALSE,
                            PKCS11Object.TRUE,
                            publicKeyLabel,
                            allowEncryptDecrypt,
                            PKCS11Object.TRUE,
                            allowWrapUnwrap,
                            publicKeyBitLength,
                            new BigInteger("65537").toByteArray(),
                            PKCS11Object.TRUE};

                    // Private template: persistent, private and sensitive, with sign and
                    // sign-recover on. Decrypt and unwrap follow the two flags computed above.
                    long[] atts_s = new long[]{
                            PKCS11Constants.CKA_CLASS,
                            PKCS11Constants.CKA_ID,
                            PKCS11Constants.CKA_PRIVATE,
                            PKCS11Constants.CKA_TOKEN,
                            PKCS11Constants.CKA_LABEL,
                            PKCS11Constants.CKA_SENSITIVE,
                            PKCS11Constants.CKA_DECRYPT,
                            PKCS11Constants.CKA_SIGN,
                            PKCS11Constants.CKA_UNWRAP,
                            PKCS11Constants.CKA_SIGN_RECOVER
                    };

                    Object[] atts_sValues = new Object[]{
                            PKCS11Object.PRIVATE_KEY,
                            keyId.getBytes(),
                            PKCS11Object.TRUE,
                            PKCS11Object.TRUE,
                            privateKeyLabel,
                            PKCS11Object.TRUE,
                            allowEncryptDecrypt,
                            PKCS11Object.TRUE,
                            allowWrapUnwrap,
                            PKCS11Object.TRUE
                    };

                    log.debug("start with key generation trials (5)");

                    try {
                        boolean generated = false;

                        // Up to five attempts. A pair is kept only if both returned objects report
                        // a modulus of exactly the requested bit length with a nonzero top byte.
                        // Otherwise both objects are destroyed and the next attempt starts.
                        for (int trial = 0; trial < 5; trial++) {
                            log.debug("trial " + trial + "...");

                            PKCS11Object[] keys = session.generateKeyPair(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN, null, atts_p, attp_Values, atts_s, atts_sValues);

                            log.debug("generation done. now check consistency");
                            // controllo che la lunghezza della chiave e del modulo siano quelle attese (controllo bit + controllo primo byte non nullo)
                            int keyLength0 = keys[0].getBigIntegerAttributeValue(PKCS11Constants.CKA_MODULUS).bitLength();
                            // Both returned objects are measured by their CKA_MODULUS, so the
                            // check holds whichever order generateKeyPair returns the public and
                            // private key in.
                            int keyLength1 = keys[1].getBigIntegerAttributeValue(PKCS11Constants.CKA_MODULUS).bitLength();

                            // bitLength ignores leading zero bits. A 2048-bit request that yields
                            // a 2047-bit modulus is therefore rejected here.
                            if (keyLength0 == publicKeyBitLength && keyLength1 == publicKeyBitLength) {

                                // Shifting right by bitLength - 8 leaves the top 8 bits. For a
                                // 2048-bit modulus the shift is 2040, and the remaining value lies
                                // between 128 and 255.
                                BigInteger firstBytePublicModule0 = keys[0].getBigIntegerAttributeValue(PKCS11Constants.CKA_MODULUS).shiftRight(keyLength0 - 8);

                                if (firstBytePublicModule0.intValue() != 0) {
                                    BigInteger FirstBytePublicModule1 = keys[1].getBigIntegerAttributeValue(PKCS11Constants.CKA_MODULUS).shiftRight(keyLength1 - 8);

                                    if (FirstBytePublicModule1.intValue() != 0) {
                                        log.info("chiavi generate con la dimensione richiesta");
                                        generated = true;
                                        break;
                                    } else {
                                        // Both halves are destroyed so that a rejected attempt
                                        // leaves no stray objects before the next try.
                                        keys[0].destroy();
                                        keys[1].destroy();
                                        log.error(String.format("errore %d: La chiave 1 e' lunga %d bit ma il primo byte \u00e8 a zero", trial, keyLength1));
                                    }
                                } else {
                                    keys[0].destroy();
                                    keys[1].destroy();
                                    log.error(String.format("errore %d: La chiave 0 e' lunga %d bit ma il primo byte \u00e8 a zero", trial, keyLength0));
                                }

                            } else {
                                keys[0].destroy();
                                keys[1].destroy();
                                log.error(String.format("errore %d: le chiavi dovevano essere a %d bit. La chiave 0 e' a %d bit e la chiave 1 e' a %d bit", trial, publicKeyBitLength, keyLength0, keyLength1));
                            }

                        }

                        // If all five attempts fail, the result names keyId and the size mismatch.
                        // Every failed pair was already destroyed, so the token is left unchanged.
                        if (generated) {

                            log.debug("search for created key ID...");

                            // IDs are listed again after generation so they can be compared with
                            // the earlier snapshot.
                            ObjectsInfo idsAfter = listObjectIds(session, true);

                            // the new key is the one whose ID was not present before the generation
                            for (int index0 = 0; index0 < idsAfter.getIDs().size(); index0++) {
                                // Each after-ID is compared with every before-ID. The first one
                                // with no match is returned. It is the UTF-8 text from
                                // listObjectIds, for example DS2.
                                String postObjID = idsAfter.getIDs().get(index0);
                                boolean matched = false;
                                for (int index1 = 0; index1 < idsBefore.getIDs().size(); index1++) {
                                    if (postObjID.equals(idsBefore.getIDs().get(index1))) {
                                        matched = true;
                                        break;
                                    }
                                }
                                if (!matched) {
                                    generateKeyReturn = postObjID;
                                    log.debug("key ID is: " + generateKeyReturn);
                                    break;
                                }
                            }
                        } else {
                            // Reached when none of the five attempts produced a modulus of the
                            // requested size.
                            generateKeyReturn = "KO-" + "Errore generazione chiave " + keyId + ". Dimensione chiave non conforme alla richiesta";
                        }
                    } catch (Exception e) {
                        // A generateKeyPair or attribute-read failure ends all attempts
                        // immediately. The message carries the keyId that was being generated.
                        generateKeyReturn = "KO-" + "Errore generazione chiave " + keyId + ": " + e.getMessage();
                    }
                }
            } else {
                // Reached only if the caller passes a null session.
                generateKeyReturn = "KO-" + CardUtils.class.getName() + "Errore in fase di generazione chiave: sessione non valida";
            }

        } catch (Exception e) {
            generateKeyReturn = "KO-" + CardUtils.class.getName() + "Errore in fase di generazione chiave: " + e.getMessage();
        }

        return generateKeyReturn;
    }

    /**
     * Opens a session, logs in with pin and returns hasObject's 1, 0 or -1 for the template. A
     * failure to open the session or log in also gives -1, and the session is logged out and
     * closed whatever happens.
     */
    public static int existObject(Card card, long[] attributes, Object[] values, String pin) {
        int return_value = 0;
        try {
            PKCS11Session session = null;

            try {
                session = card.getSlot().openSession(6L, null, null);

                // Login is needed so that private objects become visible to the search.
                login(session, pin);

                return_value = hasObject(session, attributes, values);

            } catch (CapiPKCS11Exception ex) {
                log.debug(ex.getMessage());
                // Open and login failures share -1 with hasObject's own search-error code, so
                // callers cannot tell them apart.
                return_value = -1;
            } finally {
                // Logout errors are ignored without logging before close.
                if (session != null) {
                    try {
                        session.logout();
                    } catch (CapiPKCS11Exception pkcs11Ex) {
                    }
                    session.close();
                }
            }

        } catch (CapiPKCS11Exception pkcs11ex) {
            log.debug(pkcs11ex.getMessage());
            return_value = -1;
        }
        return return_value;
    }

    /** @return 1 se l'oggetto esiste, 0 se non esiste, -1 in caso di errore */
    private static int hasObject(PKCS11Session session, long[] att, Object[] values) {
        // Starts a find with the template, checks whether at least one object matched, and ends
        // the find. The objects themselves are discarded.
        int returnValue = 0;
        try {
            session.findObjectsInit(att, values);
            PKCS11Object[] objs = session.findObject();
            // Only the first match matters. Two matching objects still give 1.
            PKCS11Object obj = objs.length > 0 ? objs[0] : null;
            session.findObjectsFinal();
            if (obj != null) {
                returnValue = 1;
            }

        } catch (CapiPKCS11Exception ex) {
            log.debug(ex.getMessage());
            // -1 separates a failed search from an absent object. Callers that test == 1 or > 0
            // treat it as absent, and callers that test != 1 or == 0 treat it differently.
            returnValue = -1;
        }
        return returnValue;
    }

    /** Remove all the plus signs from the string, with the backslash that escapes them
     * @param dn
     * @return
     */
    private static String removePlusSigns(String dn) {
        // For example, "CN=A\+B+C" becomes "CN=ABC". Every plus sign is dropped, along with a
        // backslash directly in front of one, and other backslashes are kept.
        char ch[] = dn.toCharArray();
        String out = "";
        for (int i = 0; i <= ch.length - 1; i++) {
            // The look-ahead i + 1 < ch.length keeps a backslash at the very end of the string
            // from reading past the array.
            if (ch[i] != '+' && !(ch[i] == '\\' && i + 1 < ch.length && ch[i + 1] == '+')) {
                out = out + ch[i];
            }
        }

        return out;
    }

    /** hex representation of dec, left padded with zeros to length */
    private static String toPaddedHex(int dec, int length) {
        // Lowercase hex. For example, toPaddedHex(4, 2) gives "04" and toPaddedHex(300, 6) gives
        // "00012c". A value needing more digits than length is returned whole, neither padded nor
        // truncated.
        String hex = Integer.toHexString(dec);

        // Each pass adds at most one zero, and length passes are always enough to reach length
        // because the hex form has at least one digit.
        for (int i = 1; i <= length; i++) {
            if (hex.length() < length) {
                hex = "0" + hex;
            }
        }

        return hex;
    }

    public static String destroyUserDataFile(Card card, String pin) {

        // Stays empty, not "OK", when the card holds no DATA object, so an empty result means
        // there was nothing to delete.
        String destroyUserData = "";

        try {

            if (card != null) {

                PKCS11Session session = null;

                try {
                    session = card.getSlot().openSession(6L, null, null);
                } catch (CapiPKCS11Exception pkcs11Ex) {
                    log.debug(pkcs11Ex.getMessage());
                    // The error message also stops the work below, because it runs only while the
                    // result is still empty.
                    destroyUserData = "KO-" + "Errore in fase di apertura sessione: " + pkcs11Ex.getMessage();
                }

                if (session != null) {

                    try {

                        if (destroyUserData.equals("")) {
                            login(session, pin);

                            // Matches any object of class DATA, whatever its label. Only the first
                            // match is destroyed.
                            long[] attributes = new long[]{
                                    PKCS11Constants.CKA_CLASS
                            };

                            Object[] values = new Object[]{
                                    PKCS11Object.DATA
                            };

                            session.findObjectsInit(attributes, values);
                            PKCS11Object[] objs = session.findObject();
                            PKCS11Object obj = objs.length > 0 ? objs[0] : null;
                            session.findObjectsFinal();

                            if (obj != null) {
                                obj.destroy();

                                // Success requires that no DATA object remains. If the card holds
                                // two, the first is removed, the re-check still finds one, and the
                                // deletion error is reported.
                                if (hasObject(session, attributes, values) != 1) {
                                    destroyUserData = "OK";
                                } else {
                                    destroyUserData = "KO-" + "Errore in fase di cancellazione PDATA";
                                }
                            }
                        }
                    } catch (CapiPKCS11Exception pkcs11Ex) {
                        log.debug(pkcs11Ex.getMessage());
                        destroyUserData = "KO-" + "Errore in fase di Login: " + pkcs11Ex.getMessage();
                    } finally {
                        if (session != null) {
                            try {
                                session.logout();
                            } catch (CapiPKCS11Exception pkcs11Ex) {
                                log.debug(pkcs11Ex.getMessage());
                            }
                            session.close();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            destroyUserData = "KO-" + ex.getMessage();
        }

        return destroyUserData;

    }

    public static String retrieveCertificate(PKCS11Session session, long[] attributes, Object[] values) {
        // Default message returned when session is null.
        String retrieveCertificate = "KO-" + "Errore in fase di recupero certificato da rimuovere";

        try {

            if (session != null) {

                // if ok found cert or data object...
                if (hasObject(session, attributes, values) == 1) {

                    // The same template as the hasObject pre-check is searched again to obtain the
                    // object itself.
                    session.findObjectsInit(attributes, values);
                    PKCS11Object[] objs = session.findObject();
                    PKCS11Object obj = objs.length > 0 ? objs[0] : null;
                    session.findObjectsFinal();

                    // Returns the first match's CKA_VALUE in Base64. For a certificate this is its
                    // DER encoding, and for a data object its raw content.
                    byte[] crt = obj.getByteArrayAttributeValue(PKCS11Constants.CKA_VALUE);

                    // return cert or data object found
                    retrieveCertificate = new String(Base64.encode(crt));

                } else {
                    // An empty string means not found. A failed search (-1) also lands here.
                    retrieveCertificate = "";
                }
            }
        } catch (Exception e) {
            retrieveCertificate = "KO-" + e.getMessage();
        }

        return retrieveCertificate;
    }

    public static String retrieveCertificate(Card card, long[] attributes, Object[] values) {
        // Opens a session without logging in, so only objects readable in a public session can be
        // found. The session overload does the search.
        String retrieveCertificate = "KO-" + "Errore in fase di recupero certificato da rimuovere";

        try {

            if (card != null) {

                PKCS11Session session = null;

                try {
                    // The session is opened only for this one lookup and closed in the finally.
                    if ((session = card.getSlot().openSession(6L, null, null)) != null) {

                        retrieveCertificate = retrieveCertificate(session, attributes, values);

                    }
                } catch (CapiPKCS11Exception pkcs11Ex) {
                    log.debug(pkcs11Ex.getMessage());
                    retrieveCertificate = "KO-" + "Errore in fase di apertura sessione: " + pkcs11Ex.getMessage();
                } finally {
                    // No login happened, so the logout is expected to fail. The error is only
                    // logged.
                    if (session != null) {
                        try {
                            session.logout();
                        } catch (CapiPKCS11Exception pkcs11Ex) {
                            log.debug(pkcs11Ex.getMessage());
                        }
                        session.close();
                    }
                }
            }
        } catch (Exception e) {
            retrieveCertificate = "KO-" + e.getMessage();
        }

        return retrieveCertificate;
    }

    public static String retrieveCertificate(Card card, String id) {
        // Default message returned for a null card.
        String retrieveCertificate = "KO-" + "Errore in fase di recupero certificato da rimuovere";

        try {

            // costant attributes and values for certificate object
            long[] attributes = new long[]{
                    PKCS11Constants.CKA_CLASS,
                    PKCS11Constants.CKA_ID
            };
            Object[] values = new Object[]{
                    PKCS11Object.CERTIFICATE,
                    id
            };

            // A null card skips all token access.
            if (card == null) {
                return retrieveCertificate;
            }

            // The template asks for a certificate whose CKA_ID is id, passed as a String for
            // PKCS11Session to encode.
            retrieveCertificate = retrieveCertificate(card, attributes, values);

        } catch (Exception e) {
            retrieveCertificate = "KO-" + e.getMessage();
        }

        return retrieveCertificate;

    }

    public static List<CertificateInfo> retrieveCertificates(Card card, long[] attributes, Object[] values) {
        // Collects every certificate that matches the template. Errors are logged or silently
        // dropped, so the caller gets an empty or partial list rather than an exception.
        List<CertificateInfo> certList = new ArrayList<>();

        try {

            if (card != null) {

                PKCS11Session session = null;

                try {
                    if ((session = card.getSlot().openSession(6L, null, null)) != null) {
                        // Any positive result from the pre-check starts the full listing. A search
                        // error (-1) returns the empty list.
                        if (hasObject(session, attributes, values) > 0) {
                            session.findObjectsInit(attributes, values);
                            PKCS11Object[] crts = session.findObject();
                            // Each entry pairs the Base64 certificate value with its CKA_ID.
                            for (int i1 = 0, n = crts.length; i1 < n; i1++) {
                                PKCS11Object obj = crts[i1];
                                byte[] crt = obj.getByteArrayAttributeValue(PKCS11Constants.CKA_VALUE);
                                byte[] id = obj.getByteArrayAttributeValue(PKCS11Constants.CKA_ID);
                                CertificateInfo certInfo = new CertificateInfo();
                                certInfo.setX509(new String(Base64.encode(crt)));
                                // The ID bytes are decoded with the platform charset, not UTF-8 as
                                // in listObjectIds.
                                certInfo.setID(new String(id));
                                certList.add(certInfo);
                            }
                            // The find is ended only after every attribute read succeeds. A read
                            // failure jumps to the catch below.
                            session.findObjectsFinal();
                        }
                    }

                } catch (CapiPKCS11Exception pkcs11Ex) {
                    log.debug(pkcs11Ex.getMessage());
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                } finally {
                    if (session != null) {
                        try {
                            session.logout();
                        } catch (CapiPKCS11Exception pkcs11Ex) {
                            log.debug(pkcs11Ex.getMessage());
                        }
                        session.close();
                    }
                }

            }
        } catch (Exception e) {
        }

        return certList;
    }

    /** elenco degli ID delle chiavi private (isPrivate) o pubbliche presenti nella sessione */
    private static ObjectsInfo listObjectIds(PKCS11Session session, boolean isPrivate) {
        log.debug("get IDs list");
        // The result starts as OK with type PriKey or PubKey. OK with an empty ID list means no
        // keys of that class exist.
        ObjectsInfo objList = new ObjectsInfo();
        objList.setEsito("OK");
        objList.setTipo("PubKey");
        if (isPrivate) {
            objList.setTipo("PriKey");
        }

        try {
            long[] info = new long[]{
                    PKCS11Constants.CKA_CLASS
            };

            // Placeholder class, overwritten by the isPrivate switch just below.
            Object[] values = new Object[]{
                    PKCS11Object.PRIVATE_KEY
            };

            if (isPrivate) {
                values[0] = PKCS11Object.PRIVATE_KEY;
            } else {
                values[0] = PKCS11Object.PUBLIC_KEY;
            }

            // A search error (-1) skips the listing and returns OK with no IDs, exactly like an
            // empty card.
            if (hasObject(session, info, values) > 0) {
                log.debug("some ids are present");
                session.findObjectsInit(info, values);
                log.debug("ids found");

                try {
                    PKCS11Object[] crts = session.findObject();
                    for (int i1 = 0, n = crts.length; i1 < n; i1++) {
                        PKCS11Object obj = crts[i1];
                        byte[] idBytes = obj.getByteArrayAttributeValue(PKCS11Constants.CKA_ID);
                        // IDs are decoded as UTF-8, so binary CKA_ID bytes become replacement
                        // characters. generateKeyPairInSession compares these strings to find the
                        // new key.
                        String id = new String(idBytes, "UTF-8");
                        objList.getIDs().add(id);
                    }
                } catch (CapiPKCS11Exception pkcs11ex) {
                    log.debug(pkcs11ex.getMessage());
                    throw pkcs11ex;
                } finally {
                    // The find is ended in the finally, even when reading an ID fails partway
                    // through.
                    session.findObjectsFinal();
                }
            } else {
                objList.setEsito("OK");
            }
        } catch (CapiPKCS11Exception pkcs11Ex) {
            log.debug(pkcs11Ex.getMessage());
            // On failure, IDs collected before the error stay in the list next to the KO- status.
            objList.setEsito("KO-" + pkcs11Ex.getMessage());
        } catch (UnsupportedEncodingException pkcs11Ex) {
            objList.setEsito("KO-" + pkcs11Ex.getMessage());
        }

        log.debug(objList.getIDs().size() + " ids returned to caller");
        return objList;
    }

    public static ObjectsInfo retrieveKeysIDList(Card card, String pin, boolean isPrivate) {

        ObjectsInfo objList = null;

        try {

            if (card != null) {

                PKCS11Session session = null;

                try {

                    // The refreshed card from discovery is used from here on. If none matches,
                    // refreshCard returns null, the next call throws, and the generic catch below
                    // handles it.
                    card = refreshCard(card);

                    if ((session = card.getSlot().openSession(6L, null, null)) != null) {

                        // Login makes private keys visible to the listing.
                        login(session, pin);

                        objList = listObjectIds(session, isPrivate);

                    }
                } catch (CapiPKCS11Exception pkcs11Ex) {
                    // A PKCS#11 failure returns a fresh result with an empty ID list and a KO-
                    // status.
                    log.debug(pkcs11Ex.getMessage());
                    objList = new ObjectsInfo();
                    objList.setEsito("KO-" + pkcs11Ex.getMessage());
                } finally {
                    if (session != null) {
                        try {
                            session.logout();
                        } catch (CapiPKCS11Exception pkcs11Ex) {
                            log.debug(pkcs11Ex.getMessage());
                        }
                        session.close();
                    }
                }
            } else {
                objList = new ObjectsInfo();
                objList.setEsito("KO-" + "Errore in fase listing chiavi");
            }

        } catch (Exception e) {
            // The generic failure path sets IDs to null, while the PKCS#11 path leaves an empty
            // list. Callers must handle both.
            if (objList == null) {
                objList = new ObjectsInfo();
            }
            objList.setEsito("KO-" + e.getMessage());
            // A null ID list marks an unexpected failure, as opposed to the empty list of a normal
            // KO.
            objList.setIDs(null);

        }

        return objList;
    }

    /** recupera l'elenco degli ID dei certificati presenti sulla card
     * @return
     */
    public static ObjectsInfo retrieveCertsIDList(Card card, String pin) {
        // The status starts as OK with type Cert. It changes only on errors.
        ObjectsInfo objList = new ObjectsInfo();
        objList.setEsito("OK");
        objList.setTipo("Cert");

        try {

            if (card != null) {

                try {
                    PKCS11Session session = null;

                    if ((session = card.getSlot().openSession(6L, null, null)) != null) {

                        try {

                            // Logs in first so that private certificates are listed as well.
                            login(session, pin);

                            long[] info = new long[]{
                                    PKCS11Constants.CKA_CLASS
                            };

                            Object[] values = new Object[]{
                                    PKCS11Object.CERTIFICATE
                            };

                            // A search error (-1) leaves OK with no IDs.
                            if (hasObject(session, info, values) > 0) {
                                session.findObjectsInit(info, values);
                                PKCS11Object[] crts = session.findObject();
                                for (int i1 = 0, n = crts.length; i1 < n; i1++) {
                                    PKCS11Object obj = crts[i1];
                                    byte[] idBytes = obj.getByteArrayAttributeValue(PKCS11Constants.CKA_ID);
                                    // Certificate IDs are decoded as UTF-8, as in listObjectIds.
                                    String id = new String(idBytes, "UTF-8");
                                    objList.getIDs().add(id);
                                }
                                session.findObjectsFinal();
                            } else {
                                objList.setEsito("OK");
                            }
                        } catch (CapiPKCS11Exception pkcs11Ex) {
                            log.debug(pkcs11Ex.getMessage());
                            objList.setEsito("KO-" + pkcs11Ex.getMessage());
                        } finally {
                            if (session != null) {
                                try {
                                    session.logout();
                                } catch (CapiPKCS11Exception pkcs11Ex) {
                                    log.debug(pkcs11Ex.getMessage());
                                }
                                session.close();
                            }
                        }
                    }

                } catch (CapiPKCS11Exception pkcs11Ex) {
                    log.debug(pkcs11Ex.getMessage());
                    // Reached when openSession throws.
                    objList.setEsito("KO-" + pkcs11Ex.getMessage());
                }
            } else {
                objList.setEsito("KO-" + "Errore in fase listing certificati");
            }

        } catch (Exception e) {
            objList.setEsito("KO-" + e.getMessage());
            // As in retrieveKeysIDList, an unexpected failure nulls the ID list.
            objList.setIDs(null);

        }

        return objList;
    }

    public static List<DataFileInfo> retrieveDataFiles(Card card, long[] attributes, Object[] values) {
        // Like retrieveCertificates but for any template and without login. Each entry carries the
        // Base64 CKA_VALUE and uses CKA_LABEL as its ID.
        List<DataFileInfo> dataList = new ArrayList<DataFileInfo>();

        try {

            if (card != null) {

                PKCS11Session session = null;

                try {
                    // The session is opened for this single listing and closed in the finally.
                    if ((session = card.getSlot().openSession(6L, null, null)) != null) {
                        if (hasObject(session, attributes, values) > 0) {
                            session.findObjectsInit(attributes, values);
                            PKCS11Object[] objs = session.findObject();
                            for (int i1 = 0, n = objs.length; i1 < n; i1++) {
                                PKCS11Object obj = objs[i1];
                                byte[] data = obj.getByteArrayAttributeValue(PKCS11Constants.CKA_VALUE);
                                // The label is read as a String attribute, not as raw bytes like
                                // the certificate IDs.
                                String label = obj.getStringAttributeValue(PKCS11Constants.CKA_LABEL);
                                DataFileInfo info = new DataFileInfo();
                                info.setContent(new String(Base64.encode(data)));
                                // The label, not CKA_ID, identifies the entry.
                                info.setID(label);
                                dataList.add(info);
                            }
                            session.findObjectsFinal();
                        }
                    }

                } catch (CapiPKCS11Exception pkcs11Ex) {
                    log.debug(pkcs11Ex.getMessage());
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                } finally {
                    if (session != null) {
                        try {
                            session.logout();
                        } catch (CapiPKCS11Exception pkcs11Ex) {
                            log.debug(pkcs11Ex.getMessage());
                        }
                        session.close();
                    }
                }
            }
        } catch (Exception e) {
        }

        return dataList;
    }

    /**
     * Returns the first DATA object's value as text, "" when none exists, or KO- text. Every
     * Throwable is caught, native errors included.
     */
    public static String retrieveUserDataFile(Card card) {

        // valore di ritorno intermedio
        String data = "";

        // valore di ritorno finale
        String userData = "";

        // data carries either the value read or a KO- message. The final finally copies it into
        // userData.
        try {
            log.info("Inizio retrieveUserDataFile");
            if (card != null) {

                PKCS11Session session = null;

                try {
                    log.info("Apro sessione");
                    session = card.getSlot().openSession(6L, null, null);
                } catch (CapiPKCS11Exception pkcs11Ex) {
                    log.debug(pkcs11Ex.getMessage());
                    data = "KO-" + "Errore in fase di apertura sessione: " + pkcs11Ex.getMessage();
                }

                // A session that failed to open leaves a KO- message in data, which skips the
                // read.
                if (session != null && data.equals("")) {

                    log.info("Sessione aperta");

                    try {

                        if (data.equals("")) {

                            log.info("Ricerco PDATA");

                            long[] atts = new long[]{
                                    PKCS11Constants.CKA_CLASS
                            };

                            Object[] attValues = new Object[]{
                                    PKCS11Object.DATA
                            };

                            // Any DATA object qualifies, whatever its label. No login is done, so
                            // only a DATA object visible in a public session can be read.
                            if (hasObject(session, atts, attValues) == 1) {

                                log.info("PDATA Individuato");

                                session.findObjectsInit(atts, attValues);

                                log.info("FindObjectsInit eseguito");

                                PKCS11Object[] objs = session.findObject();
                                PKCS11Object obj = objs.length > 0 ? objs[0] : null;

                                log.info("FindObjects eseguito");

                                // The find is ended before the value is read, so reading the
                                // attribute does not depend on the open search.
                                session.findObjectsFinal();

                                log.info("FindObjectsFinal eseguito");

                                log.info("Recupero attributo VALUE");

                                // ISO-8859-1 maps each byte 0 to 255 to the character with the
                                // same code. The value therefore comes back byte for byte, zero
                                // fill included, and getBytes("ISO-8859-1") restores the original
                                // bytes.
                                data = new String(obj.getByteArrayAttributeValue(PKCS11Constants.CKA_VALUE), "ISO-8859-1");

                                log.info("Recupero il valore ottenuto: " + data);

                            } else {
                                log.info("PDATA Assente");
                                // Absence is not an error: the caller gets an empty string.
                                data = "";
                            }
                        }

                    } catch (CapiPKCS11Exception pkcs11Ex) {
                        log.debug(pkcs11Ex.getMessage());
                        data = "KO-" + pkcs11Ex.getMessage();
                    } catch (Exception ex) {
                        data = "KO-" + ex.getMessage();
                    } catch (Error err) {
                        data = "KO-" + err.getMessage();
                    } catch (Throwable thr) {
                        data = "KO-" + thr.getMessage();
                    } finally {
                        if (session != null) {
                            try {
                                session.logout();
                            } catch (CapiPKCS11Exception pkcs11Ex) {
                                log.debug(pkcs11Ex.getMessage());
                            }
                            session.close();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            data = "KO-" + ex.getMessage();
        } catch (Error err) {
            data = "KO-" + err.getMessage();
        } catch (Throwable thr) {
            data = "KO-" + thr.getMessage();
        } finally {
            // The finally only copies data into userData. An empty data, from no session or no
            // DATA object, returns "".
            if (data.equals("")) {
                userData = "";
            } else {
                userData = data;
            }
        }

        log.info("Fine retrieveUserDataFile");

        return userData;
    }

    /** restituisce il modulo della chiave richiesta
     * 
     * @param keyID
     * @param pin
     * @param isPrivate da sapere che e' private
     * @return
     */
    public static String retrieveKeyModulus(Card card, String keyID, String pin, boolean isPrivate) {

        // Default message kept when openSession returns null without throwing.
        String keyModulus = "KO-" + "Errore in fase di recupero del modulo della chiave " + keyID;

        try {

            if (card != null) {

                PKCS11Session session = null;

                try {

                    if ((session = card.getSlot().openSession(6L, null, null)) != null) {

                        boolean login_ok = false;

                        try {
                            // A login failure records its own message and skips the lookup. The
                            // session is still closed in the finally.
                            login(session, pin);
                            login_ok = true;

                        } catch (CapiPKCS11Exception pkcs11Ex) {
                            login_ok = false;
                            log.debug(pkcs11Ex.getMessage());
                            keyModulus = "KO-" + "Errore in fase di login per recupero oggetto privato: " + pkcs11Ex.getMessage();
                        }

                        // The lookup runs only after a successful login, because a private key is
                        // visible only then.
                        if (login_ok) {

                            long[] attributes = new long[]{
                                    PKCS11Constants.CKA_CLASS,
                                    PKCS11Constants.CKA_ID
                            };

                            Object[] values = new Object[]{
                                    PKCS11Object.PRIVATE_KEY,
                                    keyID
                            };

                            // isPrivate picks the object class. The CKA_ID is keyID in both cases.
                            if (isPrivate) {
                                values[0] = PKCS11Object.PRIVATE_KEY;
                            } else {
                                values[0] = PKCS11Object.PUBLIC_KEY;
                            }

                            // Only an exact 1 leads to reading. Both 0 and -1 give "chiave non
                            // trovata".
                            if (hasObject(session, attributes, values) == 1) {

                                session.findObjectsInit(attributes, values);

                                PKCS11Object[] objs = session.findObject();
                                PKCS11Object obj = objs.length > 0 ? objs[0] : null;

                                session.findObjectsFinal();

                                // The raw big-endian modulus bytes as the token stores them,
                                // encoded in Base64.
                                byte[] modulus = obj.getByteArrayAttributeValue(PKCS11Constants.CKA_MODULUS);

                                keyModulus = new String(Base64.encode(modulus));
                            } else {
                                keyModulus = "KO-chiave non trovata";
                            }
                        }
                    }

                } catch (CapiPKCS11Exception pkcs11Ex) {
                    log.debug(pkcs11Ex.getMessage());
                    // Reached when openSession or the search throws.
                    keyModulus = "KO-" + "Errore in fase di apertura sessione: " + pkcs11Ex.getMessage();
                } finally {
                    if (session != null) {
                        try {
                            session.logout();
                        } catch (CapiPKCS11Exception pkcs11Ex) {
                            log.debug(pkcs11Ex.getMessage());
                        }
                        session.close();
                    }
                }

            }

        } catch (Exception e) {
            keyModulus = "KO-" + e.getMessage();
        }

        return keyModulus;
    }

    /**
     * Delete certificate and related keys from cards
     * @param card
     * @param label
     * @param pin
     * @return
     */
    public static String destroyCert(Card card, String label, String pin) {

        // Starts empty. The finally turns an empty result into "OK". For example, a null card, or
        // a null session without an exception, reports OK.
        String resultDelete = "";

        try {
            log.info("Avvio destroyCert");

            if (card != null) {

                PKCS11Session session = null;

                try {
                    // An open failure is stored in the result, which also skips the deletion block
                    // below.
                    session = card.getSlot().openSession(6L, null, null);
                } catch (CapiPKCS11Exception pkcs11Ex) {
                    log.debug(pkcs11Ex.getMessage());
                    resultDelete = "KO-" + "Errore in fase di apertura sessione: " + pkcs11Ex.getMessage();
                }

                // Runs only when the session opened without error.
                if (session != null && resultDelete.equals("")) {

                    try {

                        log.info("Eseguo login");
                        login(session, pin);

                        log.info("Verifico presenza certificato");

                        // The certificate is found by CKA_ID equal to label, and the same ID is
                        // then reused for the private and the public key. This matches how the
                        // install and key-generation methods give one ID string to all related
                        // objects.
                        long[] atts = new long[]{
                                PKCS11Constants.CKA_CLASS,
                                PKCS11Constants.CKA_ID
                        };

                        Object[] attValues = new Object[]{
                                PKCS11Object.CERTIFICATE,
                                label
                        };

                        session.findObjectsInit(atts, attValues);
                        PKCS11Object[] objs = session.findObject();
                        PKCS11Object obj = objs.length > 0 ? objs[0] : null;
                        session.findObjectsFinal();

                        // Only the first matching certificate is destroyed.
                        if (obj != null) {
                                log.info("Avvio eliminazione certificato");
                                try {
                                    obj.destroy();
                                    resultDelete = "OK";
                                    log.info("Certificato eliminato con successo");
                                } catch (CapiPKCS11Exception pkcs11CertEx) {
                                    log.debug(pkcs11CertEx.getMessage());
                                    resultDelete = "KO-" + "Errore in fase di cancellazione Certificato";
                                }
                        } else {
                            log.info("Certificato non presente");
                            // A missing certificate counts as OK, so keys left without a
                            // certificate are still deleted.
                            resultDelete = "OK";
                        }

                        // find if also private key are present...
                        if (resultDelete.equals("OK")) {

                            // if ok found private key object...
                            log.info("Verifico presenza chiave privata");

                            // Only the class in the template changes. attValues[1] still holds
                            // label.
                            attValues[0] = PKCS11Object.PRIVATE_KEY;
                            session.findObjectsInit(atts, attValues);
                            objs = session.findObject();
                            obj = objs.length > 0 ? objs[0] : null;
                            session.findObjectsFinal();

                            // A missing private key also counts as OK, and the public-key step
                            // still runs.
                            if (obj != null) {
                                log.info("Avvio eliminazione chiave privata");
                                try {
                                    obj.destroy();
                                    resultDelete = "OK";
                                    log.info("Chiave privata eliminata con successo");
                                } catch (CapiPKCS11Exception pkcs11SKey) {
                                    log.debug(pkcs11SKey.getMessage());
                                    resultDelete = "KO-" + "Errore in fase di cancellazione chiave privata";
                                }
                            } else {
                                log.info("Chiave privata non presente");
                                resultDelete = "OK";
                            }

                            // The public key is removed only when the private-key step ended OK. A
                            // failed private-key delete stops the cascade.
                            if (resultDelete.equals("OK")) {

                                // if ok found public key object...
                                log.info("Verifico presenza chiave pubblica");

                                // Same ID, now with the public-key class.
                                attValues[0] = PKCS11Object.PUBLIC_KEY;
                                session.findObjectsInit(atts, attValues);
                                objs = session.findObject();
                                obj = objs.length > 0 ? objs[0] : null;
                                session.findObjectsFinal();

                                if (obj != null) {
                                    log.info("Avvio eliminazione chiave pubblica");
                                    try {
                                        obj.destroy();
                                        resultDelete = "OK";
                                        log.info("Chiave pubblica eliminata con successo");
                                    } catch (CapiPKCS11Exception pkcs11SKey) {
                                        log.debug(pkcs11SKey.getMessage());
                                        resultDelete = "KO-" + "Errore in fase di cancellazione chiave pubblica";
                                    }
                                } else {
                                    log.info("Chiave pubblica non presente");
                                    resultDelete = "OK";
                                }
                            }
                        }

                    } catch (CapiPKCS11Exception pkcs11Ex) {
                        // Login and search failures end up here with the token's message. Objects
                        // already destroyed stay deleted.
                        log.debug(pkcs11Ex.getMessage());
                        resultDelete = "KO-" + pkcs11Ex.getMessage();
                    } finally {
                        if (session != null) {
                            try {
                                session.logout();
                            } catch (CapiPKCS11Exception pkcs11Ex) {
                                log.debug(pkcs11Ex.getMessage());
                            }
                            session.close();
                        }
                    }
                }
            }
        } catch (CapiPKCS11Exception ex) {
            log.debug(ex.getMessage());
            // The PKCS#11 failure text gets its own prefix and is also logged at error level.
            resultDelete = "KO-PKCS11Exception" + ":" + ex.getMessage();
            log.error("PKCS11Exception", ex);
        } catch (Exception e) {
            resultDelete = "KO-" + e.getMessage();
        } finally {
            log.info("Fine destroyCert");
            // An empty result means nothing recorded a failure, so it becomes OK.
            if (resultDelete.equals("")) {
                resultDelete = "OK";
            }
        }

        return resultDelete;
    }

    /**
     * Verify certificate exist
     * @param label
     * @param pin
     * @return OK or KO
     */
    public static String existsCert(Card card, String label, String pin) {

        // Default returned for a null card.
        String resultExist = "KO-" + "Errore verifica esistenza certificato";

        try {

            if (card == null) {
                return resultExist;
            }

            // Repeats discovery. The session is still opened on the slot of the Card passed in.
            refreshCard(card);

            PKCS11Session session = null;

            try {
                session = card.getSlot().openSession(6L, null, null);

                // The session is handed over: the session overload logs out and closes it in its
                // finally, so it is not closed here.
                resultExist = existsCert(session, label, pin);

            } catch (CapiPKCS11Exception pkcs11Ex) {
                log.debug(pkcs11Ex.getMessage());
                resultExist = "KO-" + pkcs11Ex.getMessage();
            }

        } catch (Exception e) {
            resultExist = "KO-" + e.getMessage();
        }

        return resultExist;
    }

    /**
     * Verify certificate exist
     * @param session
     * @param label
     * @param pin
     */
    public static String existsCert(PKCS11Session session, String label, String pin) {

        // Returns "OK" if a certificate whose CKA_ID equals label's bytes is visible after user
        // login, plain "KO" if not, and KO- with a message on error. A non-null session is always
        // closed.
        String resultExist = "KO-" + "Errore verifica esistenza certificato";

        try {

            if (session != null) {

                try {

                    login(session, pin);

                    // label is converted with getBytes() in the platform charset, so the ID must
                    // match those exact bytes.
                    session.findObjectsInit(new long[]{
                            PKCS11Constants.CKA_CLASS,
                            PKCS11Constants.CKA_ID
                    }, new Object[]{
                            PKCS11Object.CERTIFICATE,
                            label.getBytes()
                    });

                    PKCS11Object[] objs = session.findObject();
                    PKCS11Object obj = objs.length > 0 ? objs[0] : null;

                    session.findObjectsFinal();

                    // Only the first result is checked. Several matching certificates still give
                    // OK.
                    if (obj != null) {
                        resultExist = "OK";
                    } else {
                        resultExist = "KO";
                    }

                } catch (CapiPKCS11Exception pkcs11Ex) {
                    log.debug(pkcs11Ex.getMessage());
                    resultExist = "KO-" + pkcs11Ex.getMessage();
                } finally {
                    // This method owns the session from here on: the caller's session is closed
                    // even when the check succeeds.
                    if (session != null) {
                        try {
                            session.logout();
                        } catch (CapiPKCS11Exception pkcs11Ex) {
                            log.debug(pkcs11Ex.getMessage());
                        }
                        session.close();
                    }
                }
            }

        } catch (Exception e) {
            resultExist = "KO-" + e.getMessage();
        }

        return resultExist;
    }

    /**
     * Verify key exists
     * @param card
     * @param label
     * @param pin
     * @param isPrivate
     * @return OK or KO
     */
    public static String existsKey(Card card, String label, String pin, boolean isPrivate) {

        // Default returned for a null card, whatever the object class.
        String resultExist = "KO-" + "Errore verifica esistenza certificato";

        try {

            if (card != null) {

                // Repeats discovery before opening the session on the passed card's slot.
                refreshCard(card);

                PKCS11Session session = null;

                try {
                    if ((session = card.getSlot().openSession(6L, null, null)) != null) {
                        try {

                            login(session, pin);

                            long[] atts = new long[]{
                                    PKCS11Constants.CKA_CLASS,
                                    PKCS11Constants.CKA_ID
                            };
                            // The ID is label's bytes in the platform charset, as in existsCert.
                            Object[] attValues = new Object[]{
                                    PKCS11Object.PRIVATE_KEY,
                                    label.getBytes()
                            };

                            // isPrivate picks the class searched for.
                            if (isPrivate) {
                                attValues[0] = PKCS11Object.PRIVATE_KEY;
                            } else {
                                attValues[0] = PKCS11Object.PUBLIC_KEY;
                            }

                            // Results are "OK", plain "KO" or "KO-" with a message, like
                            // existsCert.
                            session.findObjectsInit(atts, attValues);
                            PKCS11Object[] objs = session.findObject();
                            PKCS11Object obj = objs.length > 0 ? objs[0] : null;
                            session.findObjectsFinal();

                            if (obj != null) {
                                resultExist = "OK";
                            } else {
                                resultExist = "KO";
                            }

                        } catch (CapiPKCS11Exception pkcs11Ex) {
                            log.debug(pkcs11Ex.getMessage());
                            resultExist = "KO-" + pkcs11Ex.getMessage();
                        } finally {
                            if (session != null) {
                                try {
                                    session.logout();
                                } catch (CapiPKCS11Exception pkcs11Ex) {
                                    log.debug(pkcs11Ex.getMessage());
                                }
                                session.close();
                            }
                        }
                    }
                } catch (CapiPKCS11Exception pkcs11Ex) {
                    log.debug(pkcs11Ex.getMessage());
                    resultExist = "KO-" + pkcs11Ex.getMessage();
                }
            }

        } catch (Exception e) {
            resultExist = "KO-" + e.getMessage();
        }

        return resultExist;
    }

    /** crea il file dati personali (PDATA) e restituisce l'hash dei dati */
    public static String createUserDataFile(Card card,
                                            String surname,
                                            String name,
                                            String birthplace,
                                            String birthprov,
                                            String citizenship,
                                            String sex,
                                            String faxphone,
                                            String cf,
                                            String state,
                                            String dateBorn,
                                            String dateExp,
                                            String expTemp,
                                            String expDir,
                                            String pCivile,
                                            String Intestazione,
                                            String numSerAbil) {

        // On success returns the Base64 SHA-1 of the PDATA string, computed before the object is
        // written. On failure returns KO- text.
        String uf_data_hash = "";
        // Serves as the error flag: each later step runs only while it is empty, and the finally
        // replaces an empty value with the hash.
        String returngen = "";

        try {
            if (card != null) {

                PKCS11Session session = null;

                try {
                    session = card.getSlot().openSession(6L, null, null);
                } catch (CapiPKCS11Exception pkcs11Ex) {
                    log.debug(pkcs11Ex.getMessage());
                    returngen = "KO-" + "Errore in fase di apertura sessione: " + pkcs11Ex.getMessage();
                }

                if (session != null && returngen.equals("")) {

                    try {

                        // Always logs in with the family default PIN. No PIN parameter exists for
                        // this method.
                        login(session, card.getCardFamily().getDefaultPIN());

                        if (returngen.equals("")) {

                            long[] atts;
                            Object[] attValues;

                            atts = new long[]{
                                    PKCS11Constants.CKA_CLASS
                            };
                            attValues = new Object[]{
                                    PKCS11Object.DATA
                            };

                            // if is not ok generate object data else exit ...
                            if (hasObject(session, atts, attValues) != 1) {

                                // Lengths are counted in chars, and every one of these inputs must
                                // be non-null.
                                int surname_len = surname.length();
                                int name_len = name.length();
                                int birthplace_len = birthplace.length();
                                int birthprov_len = birthprov.length();
                                int citizenship_len = citizenship.length();
                                int sex_len = sex.length();
                                int cf_len = cf.length();
                                int dateBorn_len = dateBorn.length();
                                int dateExp_len = dateExp.length();
                                int numSerAbil_len = numSerAbil.length();

                                // Limits: surname, name and citizenship 1 to 8 chars; birthplace 1
                                // to 49; birthprov 0 to 49; sex exactly 1; cf exactly 16; dateBorn
                                // and dateExp exactly 4. Anything else returns the malformed-data
                                // KO.
                                if (surname_len > 0 && surname_len < 9
                                        && name_len > 0 && name_len < 9
                                        && birthplace_len > 0 && birthplace_len < 50
                                        && birthprov_len < 50
                                        && citizenship_len > 0 && citizenship_len < 9
                                        && sex_len == 1
                                        && cf_len == 16
                                        && dateBorn_len == 4
                                        && dateExp_len == 4) {

                                    // Layout: "04", then the first four chars of the card serial,
                                    // then each field as two lowercase hex digits of its length
                                    // followed by its text. Extra "00" markers precede cf,
                                    // dateBorn and dateExp, and "0000" closes it. For example,
                                    // surname ROSSI adds "05ROSSI".
                                    String partial = toPaddedHex(4, 2);
                                    // The card serial must have at least four characters. A
                                    // shorter one throws and is reported through the login-error
                                    // catch.
                                    partial += card.getSerial().substring(0, 4);
                                    partial += toPaddedHex(surname_len, 2) + surname;
                                    partial += toPaddedHex(name_len, 2) + name;
                                    partial += toPaddedHex(birthplace_len, 2) + birthplace;
                                    partial += toPaddedHex(birthprov_len, 2) + birthprov;
                                    partial += toPaddedHex(citizenship_len, 2) + citizenship;
                                    partial += toPaddedHex(sex_len, 2) + sex;
                                    partial += toPaddedHex(0, 2) + toPaddedHex(cf_len, 2) + cf;
                                    partial += toPaddedHex(0, 2) + toPaddedHex(dateBorn_len, 2) + dateBorn;
                                    partial += toPaddedHex(0, 2) + toPaddedHex(0, 2) + toPaddedHex(dateExp_len, 2) + dateExp;
                                    partial += toPaddedHex(0, 2) + toPaddedHex(0, 2);

                                    // total length prefix (6 hex digits) includes itself
                                    int length_partial = 6 + partial.length();

                                    // For example, a 94-char partial gives 6 + 94 = 100 = 0x64, so
                                    // the prefix is "000064" and the PDATA string is 100 chars
                                    // long.
                                    String pdata = toPaddedHex(length_partial, 6) + partial;

                                    try {

                                        // The hash covers only the PDATA string, so numSerAbil,
                                        // placed into the field afterwards, is not part of it.
                                        if ((uf_data_hash = sha1Base64(pdata)) != "") {

                                            // Fixed 400-char field, zero past the PDATA text. The
                                            // PDATA string has to fit in those 400 slots for the
                                            // copy loop to succeed.
                                            char[] pdata_field = new char[400];

                                            char pdata_c[] = pdata.toCharArray();

                                            for (int y = 0; y < pdata_c.length; y++) {
                                                pdata_field[y] = pdata_c[y];
                                            }

                                            // numSerAbil is stored from offset 201 of the PDATA field
                                            if (numSerAbil_len > 0 && numSerAbil_len < 200) {
                                                // The length check below 200 keeps numSerAbil inside
                                                // the field: 199 chars starting at index 201 end at
                                                // index 399, the last slot.
                                                char numSerAbil_c[] = numSerAbil.toCharArray();
                                                for (int j = 0; j < numSerAbil_len; j++) {
                                                    pdata_field[j + 201] = numSerAbil_c[j];
                                                }
                                            }

                                            // This second check looks only for a DATA object
                                            // labelled PDATA. It matters only when the label-less
                                            // check returned -1 instead of 0.
                                            atts = new long[]{
                                                    PKCS11Constants.CKA_CLASS,
                                                    PKCS11Constants.CKA_LABEL
                                            };
                                            attValues = new Object[]{
                                                    PKCS11Object.DATA,
                                                    "PDATA"
                                            };

                                            // An existing labelled PDATA skips the write but
                                            // leaves returngen empty, so the hash is still
                                            // returned.
                                            if (hasObject(session, atts, attValues) != 1) {

                                                try {

                                                    atts = new long[]{
                                                            PKCS11Constants.CKA_CLASS,
                                                            PKCS11Constants.CKA_TOKEN,
                                                            PKCS11Constants.CKA_LABEL,
                                                            PKCS11Constants.CKA_VALUE
                                                    };

                                                    // The value is given as a char array, and CKA_TOKEN
                                                    // true makes it persistent. No CKA_PRIVATE is set,
                                                    // so its privacy is the token's default.
                                                    attValues = new Object[]{
                                                            PKCS11Object.DATA,
                                                            PKCS11Object.TRUE,
                                                            "PDATA",
                                                            pdata_field
                                                    };

                                                    try {

                                                        // A createObject failure replaces the hash with a
                                                        // KO- message.
                                                        session.createObject(atts, attValues);

                                                    } catch (CapiPKCS11Exception pkcs11Ex) {
                                                        log.debug(pkcs11Ex.getMessage());
                                                        returngen = "KO-" + "Errore in fase di creazione file dati personali: " + pkcs11Ex.getMessage();
                                                    }

                                                } catch (Exception pkcs11Ex) {
                                                    // Catches other failures while building the template
                                                    // or writing the object.
                                                    returngen = "KO-" + "Errore in fase di ricerca file dati personali: " + pkcs11Ex.getMessage();
                                                }

                                            }
                                        }
                                    } catch (NoSuchAlgorithmException nsAEx) {
                                        returngen = "KO-" + "Errore in fase di creazione file dati personali: " + nsAEx.getMessage();
                                    } catch (UnsupportedEncodingException endEx) {
                                        returngen = "KO-" + "Errore in fase di creazione file dati personali: " + endEx.getMessage();
                                    }
                                } else {
                                    returngen = "KO-" + "I dati forniti son malformati";
                                }
                            } else {
                                returngen = "KO-" + "La card contiene gia' un PDATA";
                            }
                        }
                    } catch (Exception pkcs11Ex) {
                        // Any exception in the session work, not only login ones, is reported with
                        // the login-phase text.
                        returngen = "KO-" + "Errore in fase di Login: " + pkcs11Ex.getMessage();
                    } finally {
                        if (session != null) {
                            try {
                                session.logout();
                            } catch (CapiPKCS11Exception pkcs11Ex) {
                                log.debug(pkcs11Ex.getMessage());
                            }
                            session.close();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            returngen = "KO-" + ": " + ex.getMessage();
        } finally {
            // An empty returngen means success, so it becomes the hash computed above.
            if (returngen.equals("")) {
                returngen = uf_data_hash;
            }
        }

        return returngen;
    }

    /** costruisce la stringa dei dati personali (PDATA) senza scriverla sulla card */
    public static String createUserDataFileString(Card card,
                                                  String surname,
                                                  String name,
                                                  String birthplace,
                                                  String birthprov,
                                                  String citizenship,
                                                  String sex,
                                                  String faxphone,
                                                  String cf,
                                                  String state,
                                                  String dateBorn,
                                                  String dateExp,
                                                  String expTemp,
                                                  String expDir,
                                                  String pCivile,
                                                  String Intestazione,
                                                  String numSerAbil) {

        // Builds the same PDATA string as createUserDataFile with the same checks, but writes
        // nothing and does not log in. It returns the string itself rather than its hash.
        String pdata = "";
        String returngen = "";

        try {
            if (card != null) {

                PKCS11Session session = null;

                try {
                    // A session is opened only to check for an existing DATA object, visible
                    // without login.
                    session = card.getSlot().openSession(6L, null, null);
                } catch (CapiPKCS11Exception pkcs11Ex) {
                    log.debug(pkcs11Ex.getMessage());
                    returngen = "KO-" + "Errore in fase di apertura sessione: " + pkcs11Ex.getMessage();
                }

                if (session != null && returngen.equals("")) {

                    try {

                        if (returngen.equals("")) {
                            long[] atts;
                            Object[] attValues;
                            atts = new long[]{
                                    PKCS11Constants.CKA_CLASS
                            };
                            attValues = new Object[]{
                                    PKCS11Object.DATA
                            };
                            // Refuses to build when the card already holds a DATA object. A search
                            // error (-1) counts as absent.
                            if (hasObject(session, atts, attValues) != 1) {

                                int surname_len = surname.length();
                                int name_len = name.length();
                                int birthplace_len = birthplace.length();
                                int birthprov_len = birthprov.length();
                                int citizenship_len = citizenship.length();
                                int sex_len = sex.length();
                                int cf_len = cf.length();
                                int dateBorn_len = dateBorn.length();
                                int dateExp_len = dateExp.length();
                                // numSerAbil is not placed in the string. Only the call's
                                // requirement that it be non-null remains.
                                numSerAbil.length();

                                if (surname_len > 0 && surname_len < 9
                                        && name_len > 0 && name_len < 9
                                        && birthplace_len > 0 && birthplace_len < 50
                                        && birthprov_len < 50
                                        && citizenship_len > 0 && citizenship_len < 9
                                        && sex_len == 1
                                        && cf_len == 16
                                        && dateBorn_len == 4
                                        && dateExp_len == 4) {

                                    // Same layout as createUserDataFile: length prefixes in two
                                    // hex digits, "00" markers and a closing "0000".
                                    String partial = toPaddedHex(4, 2);
                                    partial += card.getSerial().substring(0, 4);
                                    partial += toPaddedHex(surname_len, 2) + surname;
                                    partial += toPaddedHex(name_len, 2) + name;
                                    partial += toPaddedHex(birthplace_len, 2) + birthplace;
                                    partial += toPaddedHex(birthprov_len, 2) + birthprov;
                                    partial += toPaddedHex(citizenship_len, 2) + citizenship;
                                    partial += toPaddedHex(sex_len, 2) + sex;
                                    partial += toPaddedHex(0, 2) + toPaddedHex(cf_len, 2) + cf;
                                    partial += toPaddedHex(0, 2) + toPaddedHex(dateBorn_len, 2) + dateBorn;
                                    partial += toPaddedHex(0, 2) + toPaddedHex(0, 2) + toPaddedHex(dateExp_len, 2) + dateExp;
                                    partial += toPaddedHex(0, 2) + toPaddedHex(0, 2);

                                    // total length prefix (6 hex digits) includes itself
                                    int length_partial = 6 + partial.length();

                                    // Six hex digits of the total length, prefix included, as in
                                    // createUserDataFile.
                                    pdata = toPaddedHex(length_partial, 6) + partial;

                                    // The result is the PDATA text itself, ready to be hashed or
                                    // passed to createUserDataFileV2.
                                    returngen = pdata;

                                } else {
                                    returngen = "KO-" + "I dati forniti son malformati";
                                }
                            } else {
                                // Same refusal text as createUserDataFile, written with Unicode
                                // escapes.
                                returngen = "KO-" + "La card contiene gi\u00e0\u00a0un PDATA";
                            }
                        }
                    } catch (Exception pkcs11Ex) {
                        returngen = "KO-" + "Errore in fase di creazione stringa PDATA: " + pkcs11Ex.getMessage();
                    } finally {
                        // The session is always non-null inside this block, so logout and close
                        // run unconditionally.
                        try {
                            session.logout();
                        } catch (CapiPKCS11Exception pkcs11Ex) {
                            log.debug(pkcs11Ex.getMessage());
                        }
                        session.close();
                    }
                }
            }
        } catch (Exception ex) {
            returngen = "KO-" + ": " + ex.getMessage();
        } finally {
            if (returngen.equals("")) {
                returngen = pdata;
            }
        }

        return returngen;
    }

    /** creo il dato utente con il buffer passato in ingresso e restituisco l'hash del file */
    public static String createUserDataFileV2(Card card, String buffer, String pin) {

        // Stores a caller-supplied buffer as a 400-byte PDATA value and returns its Base64 SHA-1.
        // An empty PIN selects the family default PIN.
        String uf_data_hash = "";

        // valore di ritorno intermedio
        String data = "";

        // valore di ritorno finale
        String userData = "";

        // data holds either a KO- message or the hash after a successful write. The finally turns
        // it into the returned userData.
        try {
            log.info("Inizio createUserDataFileV2");
            log.info("Buffer: " + buffer);

            if (card != null) {

                PKCS11Session session = null;

                try {
                    session = card.getSlot().openSession(6L, null, null);
                } catch (CapiPKCS11Exception pkcs11Ex) {
                    log.debug(pkcs11Ex.getMessage());
                    data = "KO-" + "Errore in fase di apertura sessione: " + pkcs11Ex.getMessage();
                }

                // Runs only when the session opened without error.
                if (session != null && data.equals("")) {

                    try {

                        log.info("Effettuo login");

                        String pinStr = pin;

                        // pin must be non-null. equals on null throws, and the catch below reports
                        // it as a login error.
                        if (pin.equals("")) {
                            pinStr = card.getCardFamily().getDefaultPIN();
                        }

                        // The user login comes before any object search or creation.
                        login(session, pinStr);

                        if (data.equals("")) {
                            long[] atts;
                            Object[] attValues;

                            atts = new long[]{
                                    PKCS11Constants.CKA_CLASS
                            };

                            attValues = new Object[]{
                                    PKCS11Object.DATA
                            };

                            log.info("Verifico presenza oggetto dati");

                            // Any DATA object on the card blocks the write, whatever its label. A
                            // search error (-1) counts as absent.
                            if (hasObject(session, atts, attValues) != 1) {

                                log.info("Oggetto dati assente provvedo a creazione");

                                try {

                                    log.info("Calcolo hash del buffer");

                                    // The hash covers the buffer's ISO-8859-1 bytes, the same
                                    // bytes copied into the field below, without the zero fill.
                                    uf_data_hash = sha1Base64(buffer);

                                    if (uf_data_hash != "") {

                                        // The buffer fills the start of a zero-filled 400-byte
                                        // value. A buffer longer than 400 bytes throws in the copy
                                        // loop and is reported through the login-error catch.
                                        byte[] pdata_field = new byte[400];

                                        // ISO-8859-1 gives one byte per char, so a 100-char buffer
                                        // fills bytes 0 to 99 and leaves 300 zero bytes.
                                        byte[] pdata_c = buffer.getBytes("ISO-8859-1");

                                        for (int y = 0; y < pdata_c.length; y++) {
                                            pdata_field[y] = pdata_c[y];
                                        }

                                        atts = new long[]{
                                                PKCS11Constants.CKA_CLASS,
                                                PKCS11Constants.CKA_LABEL
                                        };

                                        // Second check for an object labelled PDATA, given here as
                                        // a char array.
                                        attValues = new Object[]{
                                                PKCS11Object.DATA,
                                                "PDATA".toCharArray()
                                        };

                                        log.info("Verifico presenza PDATA");

                                        // If a labelled PDATA exists, nothing is written and data
                                        // stays empty, so the finally returns the hash.
                                        if (hasObject(session, atts, attValues) != 1) {

                                            log.info("PDATA assente avvio creazione");

                                            try {

                                                log.info("Definizione template");

                                                atts = new long[]{
                                                        PKCS11Constants.CKA_CLASS,
                                                        PKCS11Constants.CKA_TOKEN,
                                                        PKCS11Constants.CKA_LABEL,
                                                        PKCS11Constants.CKA_VALUE
                                                };

                                                // The stored value is always the full 400 bytes,
                                                // whatever the buffer length.
                                                attValues = new Object[]{
                                                        PKCS11Object.DATA,
                                                        PKCS11Object.TRUE,
                                                        "PDATA",
                                                        pdata_field
                                                };

                                                try {

                                                    log.info("Avvio creazione");

                                                    // CKA_TOKEN true makes the object persistent on the
                                                    // card.
                                                    session.createObject(atts, attValues);

                                                    // The hash becomes the result only after a
                                                    // successful write.
                                                    data = uf_data_hash;

                                                } catch (CapiPKCS11Exception pkcs11Ex) {
                                                    log.debug(pkcs11Ex.getMessage());
                                                    // A token write failure replaces the result with a
                                                    // KO- message.
                                                    data = "KO-" + "Errore in fase di installazione PDATA: " + pkcs11Ex.getMessage();
                                                }

                                            } catch (Exception ce) {
                                                log.error("Errore in fase di creazione Template PDATA: " + ce.getMessage());
                                                // Catches other failures around the write, such as
                                                // template errors.
                                                data = "KO-" + "Errore in fase di creazione Template PDATA: " + ce.getMessage();
                                            }
                                        }
                                    }
                                } catch (NoSuchAlgorithmException nsAEx) {
                                    log.error("Errore in fase di installazione PDATA: " + nsAEx.getMessage());
                                    data = "KO-" + "Errore in fase di installazione PDATA: " + nsAEx.getMessage();
                                } catch (UnsupportedEncodingException endEx) {
                                    data = "KO-" + "Errore in fase di installazione PDATA: " + endEx.getMessage();
                                }

                            } else {
                                log.error("La card contiene gi\u00e0\u00a0 un PDATA");
                                // A DATA object already on the card ends with this KO and writes
                                // nothing.
                                data = "KO-" + "La card contiene gi\u00e0\u00a0 un PDATA";
                            }
                        }
                    } catch (Exception pkcs11Ex) {
                        log.error("Errore in fase di Login: " + pkcs11Ex.getMessage());
                        // Any exception in the session work is reported with the login-phase text,
                        // including buffer overflow.
                        data = "KO-" + "Errore in fase di Login: " + pkcs11Ex.getMessage();
                    } finally {
                        if (session != null) {
                            try {
                                session.logout();
                            } catch (CapiPKCS11Exception pkcs11Ex) {
                                log.debug(pkcs11Ex.getMessage());
                            }
                            session.close();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            data = "KO-" + ": " + ex.getMessage();
            log.error("Errore in fase di generazione PDATA: " + ex.getMessage());
        } finally {
            // An empty data means no failure was recorded. The hash, if it was computed, becomes
            // the result.
            if (data.equals("")) {
                userData = uf_data_hash;
            } else {
                userData = data;
            }
            log.info("Valore di ritorno: " + userData);
            log.info("Fine createUserDataFileV2");
        }

        return userData;
    }

    public static String createCSR(
            Card card,
            String pin,
            String TipoCsr,
            String KeyID,
            String Nome,
            String Cognome,
            String Organizzazione,
            String UnitaOrganizzativa1,
            String UnitaOrganizzativa2,
            String UnitaOrganizzativa3,
            String UnitaOrganizzativa4,
            String UnitaOrganizzativa5,
            String Localita,
            String SerialeUtente,
            String Titolo,
            String Email,
            String upn,
            String Description,
            String DateOfBirth,
            String HashPDATA,
            String OrgId) {

        // The full form with OrgId. Every createCSR overload ends in buildCsr.
        return buildCsr(card, pin, TipoCsr, KeyID, Nome, Cognome, Organizzazione, UnitaOrganizzativa1,
                UnitaOrganizzativa2, UnitaOrganizzativa3, UnitaOrganizzativa4, UnitaOrganizzativa5, Localita,
                SerialeUtente, Titolo, Email, upn, Description, DateOfBirth, HashPDATA, OrgId);

    }

    public static String createCSR(
                                   Card card,
                                   String pin,
                                   String TipoCsr,
                                   String KeyID,
                                   String Nome,
                                   String Cognome,
                                   String Organizzazione,
                                   String UnitaOrganizzativa1,
                                   String UnitaOrganizzativa2,
                                   String UnitaOrganizzativa3,
                                   String UnitaOrganizzativa4,
                                   String UnitaOrganizzativa5,
                                   String Localita,
                                   String SerialeUtente,
                                   String Titolo,
                                   String Email,
                                   String upn,
                                   String Description,
                                   String DateOfBirth,
                                   String HashPDATA) {

        return createCSR(card, pin, TipoCsr, KeyID, Nome, Cognome, Organizzazione, UnitaOrganizzativa1,
                UnitaOrganizzativa2, UnitaOrganizzativa3, UnitaOrganizzativa4, UnitaOrganizzativa5, Localita,
                SerialeUtente, Titolo, Email, upn, Description, DateOfBirth, HashPDATA, null);
    }

    public static String createCSR(Card card,
                                   String TipoCsr,
                                   String KeyID,
                                   String Nome,
                                   String Cognome,
                                   String Organizzazione,
                                   String UnitaOrganizzativa1,
                                   String UnitaOrganizzativa2,
                                   String UnitaOrganizzativa3,
                                   String UnitaOrganizzativa4,
                                   String UnitaOrganizzativa5,
                                   String Localita,
                                   String SerialeUtente,
                                   String Titolo,
                                   String Email,
                                   String upn,
                                   String Description,
                                   String DateOfBirth,
                                   String HashPDATA) {

        // The empty PIN makes buildCsr open the token with the family default PIN.
        return createCSR(
                        card,
                        "",
                        TipoCsr,
                        KeyID,
                        Nome,
                        Cognome,
                        Organizzazione,
                        UnitaOrganizzativa1,
                        UnitaOrganizzativa2,
                        UnitaOrganizzativa3,
                        UnitaOrganizzativa4,
                        UnitaOrganizzativa5,
                        Localita,
                        SerialeUtente,
                        Titolo,
                        Email,
                        upn,
                        Description,
                        DateOfBirth,
                        HashPDATA);
    }

    /** costruisce il CSR (PKCS#10, Base64) firmato con la chiave privata della card */
    private static String buildCsr(
                                   Card card,
                                   String pin,
                                   String TipoCsr,
                                   String KeyID,
                                   String Nome,
                                   String Cognome,
                                   String Organizzazione,
                                   String UnitaOrganizzativa1,
                                   String UnitaOrganizzativa2,
                                   String UnitaOrganizzativa3,
                                   String UnitaOrganizzativa4,
                                   String UnitaOrganizzativa5,
                                   String Localita,
                                   String SerialeUtente,
                                   String Titolo,
                                   String Email,
                                   String upn,
                                   String Description,
                                   String DateOfBirth,
                                   String HashPDATA,
                                   String OrgId) {

        // The result is the Base64 DER of a PKCS#10 request. It carries the card public key with
        // CKA_ID KeyID and a DN built from the cleaned fields, and is signed with SHA1withRSA by
        // the private key with the same ID. Failures give KO- text with the class name.
        String returngen = "";

        log.debug("createCSR dump:");

        log.debug("    TipoCSR="+TipoCsr);
        log.debug("    KeyID="+KeyID);

        log.debug("    Nome="+Nome);
        log.debug("    Cognome="+Cognome);
        log.debug("    Organizzazione="+Organizzazione);
        log.debug("    UnitaOrganizzativa1="+UnitaOrganizzativa1);
        log.debug("    UnitaOrganizzativa2="+UnitaOrganizzativa2);
        log.debug("    UnitaOrganizzativa3="+UnitaOrganizzativa3);
        log.debug("    UnitaOrganizzativa4="+UnitaOrganizzativa4);
        log.debug("    UnitaOrganizzativa5="+UnitaOrganizzativa5);
        log.debug("    Localita="+Localita);
        log.debug("    SerialeUtente="+SerialeUtente);
        log.debug("    Titolo="+Titolo);

        log.debug("    Email="+Email);

        log.debug("    upn="+upn);
        log.debug("    Description="+Description);
        log.debug("    DateOfBirth="+DateOfBirth);
        log.debug("    HashPDATA="+HashPDATA);
        log.debug("    OrgId="+OrgId);

        // At least one DN field must stay non-empty after cleaning. Email, HashPDATA, DateOfBirth
        // and TipoCsr do not count. Each field loses its attribute prefix, so "SURNAME=ROSSI"
        // becomes ROSSI, and is then escaped by removeIllegalChars.
        boolean areParamsBad = true;

        if (SerialeUtente != null && !SerialeUtente.isEmpty()) {

            // replace removes every occurrence of the prefix anywhere in the value, not only at
            // the start.
            SerialeUtente = SerialeUtente.replace("SERIALNUMBER=", "");

            if (!(SerialeUtente = removeIllegalChars(SerialeUtente)).isEmpty()) {
                areParamsBad = false;
            }
        }

        if (Cognome != null && !Cognome.isEmpty()) {

            Cognome = Cognome.replace("SURNAME=", "");

            if (!(Cognome = removeIllegalChars(Cognome)).isEmpty()) {
                areParamsBad = false;
            }
        }

        if (Nome != null && !Nome.isEmpty()) {

            Nome = Nome.replace("GIVENNAME=", "");

            if (!(Nome = removeIllegalChars(Nome)).isEmpty()) {
                areParamsBad = false;
            }
        }

        if (Titolo != null && !Titolo.isEmpty()) {

            Titolo = Titolo.replace("T=", "");

            if (!(Titolo = removeIllegalChars(Titolo)).isEmpty()) {
                areParamsBad = false;
            }
        }

        if (Localita != null && !Localita.isEmpty()) {

            // Localita loses its "C=" prefix and later becomes the C attribute of the DN.
            Localita = Localita.replace("C=", "");

            if (!(Localita = removeIllegalChars(Localita)).isEmpty()) {
                areParamsBad = false;
            }
        }

        if (Organizzazione != null && !Organizzazione.isEmpty()) {

            Organizzazione = Organizzazione.replace("O=", "");

            if (!(Organizzazione = removeIllegalChars(Organizzazione)).isEmpty()) {
                areParamsBad = false;
            }
        }

        if (OrgId != null && !OrgId.isEmpty()) {

            // OrgId is stripped of "O=" like Organizzazione but is emitted under 2.5.4.97.
            OrgId = OrgId.replace("O=", "");

            if (!(OrgId = removeIllegalChars(OrgId)).isEmpty()) {
                areParamsBad = false;
            }
        }

        if (UnitaOrganizzativa5 != null && !UnitaOrganizzativa5.isEmpty()) {

            UnitaOrganizzativa5 = UnitaOrganizzativa5.replace("OU=", "");

            if (!(UnitaOrganizzativa5 = removeIllegalChars(UnitaOrganizzativa5)).isEmpty()) {
                areParamsBad = false;
            }
        }

        if (UnitaOrganizzativa4 != null && !UnitaOrganizzativa4.isEmpty()) {

            UnitaOrganizzativa4 = UnitaOrganizzativa4.replace("OU=", "");

            if (!(UnitaOrganizzativa4 = removeIllegalChars(UnitaOrganizzativa4)).isEmpty()) {
                areParamsBad = false;
            }
        }

        if (UnitaOrganizzativa3 != null && !UnitaOrganizzativa3.isEmpty()) {

            UnitaOrganizzativa3 = UnitaOrganizzativa3.replace("OU=", "");

            if (!(UnitaOrganizzativa3 = removeIllegalChars(UnitaOrganizzativa3)).isEmpty()) {
                areParamsBad = false;
            }
        }

        if (UnitaOrganizzativa2 != null && !UnitaOrganizzativa2.isEmpty()) {

            UnitaOrganizzativa2 = UnitaOrganizzativa2.replace("OU=", "");

            if (!(UnitaOrganizzativa2 = removeIllegalChars(UnitaOrganizzativa2)).isEmpty()) {
                areParamsBad = false;
            }
        }

        if (UnitaOrganizzativa1 != null && !UnitaOrganizzativa1.isEmpty()) {

            UnitaOrganizzativa1 = UnitaOrganizzativa1.replace("OU=", "");

            if (!(UnitaOrganizzativa1 = removeIllegalChars(UnitaOrganizzativa1)).isEmpty()) {
                areParamsBad = false;
            }
        }

        if (Description != null && !Description.isEmpty()) {

            Description = Description.replace("2.5.4.13=", "");

            if (!(Description = removeIllegalChars(Description)).isEmpty()) {
                areParamsBad = false;
            }
        }

        if (areParamsBad) {
            return "KO-" + "Errore generale: parametri non validi per la creazione del CSR.";
        }

        // A null Email becomes empty, so a subjectAltName extension is always added, possibly with
        // an empty rfc822Name.
        if (Email == null)
            Email = "";

        try {

            if (card != null) {

                PKCS11Session session = null;

                try {

                    // Repeats discovery, then opens the session on the passed card's slot.
                    refreshCard(card);

                    session = card.getSlot().openSession(6L, null, null);

                } catch (CapiPKCS11Exception pkcs11Ex) {
                    log.debug(pkcs11Ex.getMessage());
                    returngen = "KO-" + "Errore in fase di apertura sessione: " + pkcs11Ex.getMessage();
                }

                // Runs only when the session opened without error.
                if (session != null && returngen.equals("")) {
                    try {

                        // The public key is found by CKA_ID equal to KeyID without logging in,
                        // which works because public keys are readable in a public session.
                        long[] atts = new long[]{
                                PKCS11Constants.CKA_CLASS,
                                PKCS11Constants.CKA_ID
                        };

                        Object[] attValues = new Object[]{
                                PKCS11Object.PUBLIC_KEY,
                                KeyID
                        };

                        // Stays null when no public key matches, which leads to the no-public-key
                        // KO below.
                        PKCS11Object aPublic_key = null;

                        try {

                            // trovo la chiave pubblica
                            session.findObjectsInit(atts, attValues);
                            PKCS11Object[] objs = session.findObject();
                            aPublic_key = objs.length > 0 ? objs[0] : null;
                            session.findObjectsFinal();

                        } catch (CapiPKCS11Exception pkcs11Ex) {
                            log.debug(pkcs11Ex.getMessage());
                            returngen = "KO-" + CardUtils.class.getName() + "-" + "Errore in fase di ricerca chiave pubblica: " + pkcs11Ex.getMessage();
                        }

                        // A failed search skips the whole CSR build and keeps its KO text.
                        if (returngen.equals("")) {

                            // Only the first public key returned by the search is used.
                            if (aPublic_key != null) {

                                // rec CSR (PKCS#10 format)
                                PublicKey pubKey = null;
                                PrivateKey priKey = null;

                                TokenSpi token = null;

                                try {

                                    try {

                                        // genero la chiave pubblica da modulo ed esponente dell'oggetto trovato
                                        BigInteger modulus = new ASN1Integer(aPublic_key.getByteArrayAttributeValue(PKCS11Constants.CKA_MODULUS)).getPositiveValue();
                                        // Wrapping the bytes in ASN1Integer and calling
                                        // getPositiveValue reads them as unsigned big-endian. A
                                        // modulus whose first byte is 0x80 or higher is therefore
                                        // not taken as negative.
                                        BigInteger publicExponent = new ASN1Integer(aPublic_key.getBigIntegerAttributeValue(PKCS11Constants.CKA_PUBLIC_EXPONENT)).getPositiveValue();

                                        RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, publicExponent);

                                        // The JCA key built here only supplies the public key info
                                        // of the request. Signing uses the on-card private key.
                                        KeyFactory kf = KeyFactory.getInstance("RSA");
                                        pubKey = kf.generatePublic(spec);

                                    } catch (NoSuchAlgorithmException nsAEx) {
                                        log.error("Errore in fase di recupero chiave pubblica", nsAEx);
                                        returngen = "KO-" + CardUtils.class.getName() + "-" + "Errore in fase di recupero chiave pubblica: " + nsAEx.getMessage();
                                    } catch (InvalidKeySpecException invKeyex) {
                                        log.error("Errore in fase di recupero chiave pubblica", invKeyex);
                                        returngen = "KO-" + CardUtils.class.getName() + "-" + "Errore in fase di recupero chiave pubblica: " + invKeyex.getMessage();
                                    } catch (Exception ex) {
                                        log.error("Errore in fase di recupero chiave pubblica", ex);
                                        returngen = "KO-" + CardUtils.class.getName() + "-" + "Errore in fase di recupero chiave pubblica: " + ex.getMessage();
                                    }

                                    // trovo la chiave privata
                                    try {

                                        // The private key comes through the card's TokenSpi, a
                                        // channel separate from the PKCS11Session. It is opened
                                        // with the PIN, or the family default when the PIN is
                                        // empty, and closed in the finally after signing.
                                        token = card.getToken();

                                        // pin must not be null here. An empty string selects the
                                        // family default PIN.
                                        token.openSession(false, pin.equals("") ? card.getCardFamily().getDefaultPIN() : pin);

                                        // private key objects
                                        for (String label : TokenHelper.listObjects(token, null, (byte) 12)) {
                                            // Each private-key label's object ID is hex text,
                                            // decoded to characters for comparison with KeyID. For
                                            // example, hex 445332 becomes DS2.
                                            String fetchedKeyID = new String(Hex.decode(TokenHelper.getObjectID(token, label)));

                                            // There is no break, so when several labels share the
                                            // ID the last one listed wins.
                                            if (KeyID.equals(fetchedKeyID)) {
                                                priKey = TokenHelper.getPrivateKeyByAlias(token, label);
                                            }
                                        }

                                    } catch (Exception e) {
                                        log.error("Errore in fase di recupero chiave privata", e);
                                        returngen = "KO-" + CardUtils.class.getName() + "-" + "Errore in fase di recupero chiave privata: " + e.getMessage();
                                    }

                                } catch (Exception e) {
                                    log.error("Errore in fase di recupero chiave", e);
                                    returngen = "KO-" + CardUtils.class.getName() + "-" + "Errore in fase di recupero chiave: " + e.getMessage();
                                }

                                // added subjectAlternativeName RFC rfc822Name (Email)(RFC2459)
                                GeneralNames subjectAltName;
                                Attribute extATT;

                                try {

                                    // The e-mail is lowercased and stripped of double quotes
                                    // before becoming the rfc822Name.
                                    subjectAltName = new GeneralNames(new GeneralName(GeneralName.rfc822Name, Email.toLowerCase().replace("\"", "")));

                                    // The two vectors stay parallel: each OID added has its
                                    // extension value added at the same position.
                                    Vector<ASN1ObjectIdentifier> oids = new Vector<ASN1ObjectIdentifier>();
                                    Vector<X509Extension> values = new Vector<X509Extension>();
                                    oids.add(X509Extension.subjectAlternativeName);
                                    values.add(new X509Extension(false, new DEROctetString(subjectAltName)));

                                    // only if exist...
                                    if (DateOfBirth != null && !DateOfBirth.equals("") && DateOfBirth.matches("^(0[1-9]|[12][0-9]|3[01])[- /.](0[1-9]|1[012])[- /.](19|20)\\d\\d$")) {

                                        // The date must be dd/MM/yyyy-shaped with -, space, / or .
                                        // as separator and a year of 19xx or 20xx. Only
                                        // slash-separated dates parse with the pattern below:
                                        // 05-03-1980 passes the regex but the parse fails and is
                                        // reported as a CSR build error.
                                        oids.add(X509Extension.subjectDirectoryAttributes);

                                        ASN1EncodableVector v = new ASN1EncodableVector();

                                        SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy");
                                        SimpleDateFormat destFormat = new SimpleDateFormat("yyyyMMdd");

                                        // For example, 05/03/1980 becomes 19800305000000Z, a
                                        // GeneralizedTime at midnight.
                                        String convDate = destFormat.format(myFormat.parse(DateOfBirth)) + "000000Z";

                                        v.add(new DERGeneralizedTime(convDate));
                                        // The date is the single value of an attribute under the
                                        // OID given here, packed into SubjectDirectoryAttributes.
                                        Attribute att = new Attribute(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.9.1"), new DERSet(v));

                                        Vector<Attribute> vAtt = new Vector<Attribute>();

                                        vAtt.add(att);

                                        // The extension is non-critical, like the subjectAltName
                                        // one.
                                        SubjectDirectoryAttributes attributesCSR = new SubjectDirectoryAttributes(vAtt);
                                        values.add(new X509Extension(false, new DEROctetString(attributesCSR)));
                                    }

                                    // The two vectors are combined position by position into one
                                    // extensions structure.
                                    X509Extensions ext = new X509Extensions(oids, values);

                                    // Requested extensions travel in the PKCS#9 extensionRequest
                                    // attribute, the standard way to ask for extensions in a
                                    // PKCS#10 request.
                                    extATT = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(ext));

                                    // vectors for our CSR in correct form
                                    String dName = "";

                                    // MAP parameters to load and correct insert of data into DN

                                    if (TipoCsr.startsWith("FIRMA")) {

                                        // Request types starting with FIRMA get their own DN
                                        // layout. Each attribute is added only when its value is
                                        // non-empty, with the order fixed here.
                                        if (SerialeUtente != null && !SerialeUtente.equals("")) {
                                            dName += "SERIALNUMBER=" + SerialeUtente;
                                        }

                                        if (Localita != null && !Localita.equals("")) {
                                            dName += ", C=" + Localita;
                                        }

                                        // CN is surname, a space, then name. For example, Cognome
                                        // ROSSI and Nome MARIO give CN=ROSSI MARIO. It is added
                                        // only when both are present.
                                        if (Nome != null && !Nome.equals("") && Cognome != null && !Cognome.equals("")) {
                                            dName += ", CN=" + Cognome + " " + Nome;
                                        }

                                        if (Nome != null && !Nome.equals("")) {
                                            dName += ", GIVENNAME=" + Nome;
                                        }

                                        if (Cognome != null && !Cognome.equals("")) {
                                            dName += ", SURNAME=" + Cognome;
                                        }

                                        if (Titolo != null && !Titolo.equals("")) {
                                            dName += ", T=" + Titolo;
                                        }

                                        if (Organizzazione != null && !Organizzazione.equals("")) {
                                            dName += ", O=" + Organizzazione;
                                        }

                                        if (OrgId != null && !OrgId.equals("")) {
                                            dName += ", 2.5.4.97=" + OrgId;
                                        }

                                        // The OU slots are emitted from 5 down to 1. X500Principal
                                        // keeps this order in the DN it builds.
                                        if (UnitaOrganizzativa5 != null && !UnitaOrganizzativa5.equals("")) {
                                            dName += ", OU=" + UnitaOrganizzativa5;
                                        }

                                        if (UnitaOrganizzativa4 != null && !UnitaOrganizzativa4.equals("")) {
                                            dName += ", OU=" + UnitaOrganizzativa4;
                                        }

                                        if (UnitaOrganizzativa3 != null && !UnitaOrganizzativa3.equals("")) {
                                            dName += ", OU=" + UnitaOrganizzativa3;
                                        }

                                        if (UnitaOrganizzativa2 != null && !UnitaOrganizzativa2.equals("")) {
                                            dName += ", OU=" + UnitaOrganizzativa2;
                                        }

                                        if (UnitaOrganizzativa1 != null && !UnitaOrganizzativa1.equals("")) {
                                            dName += ", OU=" + UnitaOrganizzativa1;
                                        }

                                        if (Description != null && !Description.equals("")) {
                                            dName += ", 2.5.4.13=" + Description;
                                        }

                                    } else {

                                        // Other request types use a shorter DN: SERIALNUMBER, C, a
                                        // composite CN, names, T, O and only the first OU.
                                        if (SerialeUtente != null && !SerialeUtente.equals("")) {
                                            dName += "SERIALNUMBER=" + SerialeUtente;
                                        }

                                        if (Localita != null && !Localita.equals("")) {
                                            dName += ", C=" + Localita;
                                        }

                                        // The CN is SerialeUtente, "/", the card serial, "." and
                                        // HashPDATA. For example, "ABC/1234.xyz". It is added only
                                        // when both SerialeUtente and HashPDATA are present.
                                        if ((SerialeUtente != null && !SerialeUtente.equals("")) && (HashPDATA != null && !HashPDATA.equals(""))) {
                                            dName += ", CN=" + SerialeUtente + "/" + card.getSerial() + "." + HashPDATA;
                                        }

                                        if (Nome != null && !Nome.equals("")) {
                                            dName += ", GIVENNAME=" + Nome;
                                        }

                                        if (Cognome != null && !Cognome.equals("")) {
                                            dName += ", SURNAME=" + Cognome;
                                        }

                                        if (Titolo != null && !Titolo.equals("")) {
                                            dName += ", T=" + Titolo;
                                        }

                                        if (Organizzazione != null && !Organizzazione.equals("")) {
                                            dName += ", O=" + Organizzazione;
                                        }

                                        // Only UnitaOrganizzativa1 is used in this layout.
                                        if (UnitaOrganizzativa1 != null && !UnitaOrganizzativa1.equals("")) {
                                            dName += ", OU=" + UnitaOrganizzativa1;
                                        }

                                    }

                                    // Trims only the separator left when SERIALNUMBER was absent.
                                    // For example, ", C=IT" becomes "C=IT".
                                    if (dName.startsWith(", ")) {
                                        dName = dName.substring(2);
                                    }

                                    // built DN from partials
                                    dName = dName.replace("\\\"", "").replace("\"", "");

                                    // X500Principal parses the comma-separated RFC 2253 form. Plus
                                    // signs are removed first so no multi-valued RDN can arise,
                                    // and a malformed DN throws into the outer catch.
                                    X500Principal cdName = new X500Principal(removePlusSigns(dName));

                                    // Signing uses SHA1withRSA through the project's signing
                                    // provider, so the private key located through the TokenSpi
                                    // session signs on the card.
                                    try {

                                        // build PKCS10 ...
                                        PKCS10CertificationRequestBuilder certGen = new JcaPKCS10CertificationRequestBuilder(
                                                cdName, pubKey);

                                        // now insert attributes to request
                                        certGen.addAttribute(extATT.getAttrType(), extATT.getAttributeValues());

                                        // now gen and sign ...
                                        PKCS10CertificationRequest cRequest = certGen.build(new JcaContentSignerBuilder("SHA1WithRSAEncryption")
                                                .setProvider(SellatecSingleton.getSellatecProvider())
                                                .build(priKey));

                                        // generated request was in der format
                                        byte[] reqBytes = cRequest.getEncoded();

                                        // The DER request is Base64-encoded and becomes the
                                        // result.
                                        if (reqBytes != null) {

                                            // Base64 encoding ...
                                            returngen = new String(Base64.encode(reqBytes));

                                        }

                                    } catch (Exception e) {
                                        log.error("Errore in fase di costruzione del CSR", e);
                                        returngen = "KO-" + CardUtils.class.getName() + "-" + "Errore in fase di costruzione del CSR: " + e.getMessage();
                                    } finally {
                                        // Closes the TokenSpi session whether signing succeeded or
                                        // failed.
                                        if (token != null) {
                                            token.closeSession();
                                        }
                                    }
                                } catch (Exception e) {
                                    log.error("Errore in fase di costruzione del CSR", e);
                                    returngen = "KO-" + CardUtils.class.getName() + "-" + "Errore in fase di costruzione del CSR: " + e.getMessage();
                                }
                            } else {
                                // Reached when no public key with CKA_ID KeyID was found.
                                returngen = "KO-" + CardUtils.class.getName() + "-" + "Nessuna chiave pubblica corrispondente al keyID passato trovata";
                            }
                        }

                    } catch (Exception pkcs11Ex) {
                        // Any failure in the session work is reported with the login-phase text,
                        // not only login failures.
                        log.error("Errore in fase di Login", pkcs11Ex);
                        returngen = "KO-" + CardUtils.class.getName() + "-" + "Errore in fase di Login: " + pkcs11Ex.getMessage();
                    } finally {
                        // Close errors are absorbed so they cannot replace the CSR or its error
                        // result.
                        try {
                            if (session != null) {
                                try {
                                    session.logout();
                                } catch (CapiPKCS11Exception pkcs11Ex) {
                                    log.debug(pkcs11Ex.getMessage());
                                }
                                session.close();
                            }
                        } catch (Exception closeSessionEx) {
                            // do nothing, unused resource
                        }
                    }
                }

            }
        } catch (Exception ex) {
            // Failures outside the session block, such as openSession errors, end here.
            log.debug("Errore nella generazione CSR", ex);
            returngen = "KO-" + CardUtils.class.getName() + "-" + ex.getMessage();
        }

        return returngen;
    }

    /**
     *
     * @param card - card from which to take information
     * @param pin - card pin
     * @param ser_num - user's serial number
     * @param keyID - ID of the card's key used to generate the request
     * @param country - user's nation
     * @param common_name - common name (only logged)
     * @param given_name - user's name
     * @param surname - user's surname
     * @param org - user's organization
     * @param unit_name - name of the organizational unit
     * @param date_birth - date of birth of the user
     * @param mail - user's mail
     * @param hashPDATA - hashPDATA used for CNS
     * @param title - user's title
     * @param strupn - user's UPN value
     * @return returngen: request in PKCS#10 format encoded in Base64;
     * 					  if there are errors, contains the error message
     */
    private static String buildCsrCns(
                                      Card card,
                                      String pin,
                                      String ser_num,
                                      String keyID,
                                      String country,
                                      String common_name,
                                      String given_name,
                                      String surname,
                                      String org,
                                      String unit_name,
                                      String date_birth,
                                      String mail,
                                      String hashPDATA,
                                      String title,
                                      String strupn) {

        // The flow mirrors buildCsr, with a fixed DN layout and optional UPN support in the
        // subjectAltName.
        log.debug("createCSR_CNS dump:");

        log.debug("    SerialNumber="+ser_num);
        log.debug("    KeyID="+keyID);

        log.debug("    Country="+country);
        log.debug("    CommonName="+common_name);
        log.debug("    GivenName="+given_name);
        log.debug("    Surname="+surname);

        log.debug("    Organization="+org);
        log.debug("    OrganizationUnit="+unit_name);

        log.debug("    DateOfBirth="+date_birth);
        log.debug("    Email="+mail);
        log.debug("    HashPDATA="+hashPDATA);
        log.debug("    Title="+title);
        log.debug("    SmartLogOn="+strupn);

        // A null card returns straight away, before any parameter cleaning.
        if (card == null)
            return "KO-" + "oggetto card non valido";

        // At least one of seven fields must survive cleaning. mail, hashPDATA, date_birth and
        // strupn do not count.
        boolean areParamsBad = true;

        if (ser_num != null && !ser_num.isEmpty()) {

            // As in buildCsr, the prefix is removed wherever it appears, then the value is
            // escaped.
            ser_num = ser_num.replace("SERIALNUMBER=", "");

            if (!(ser_num = removeIllegalChars(ser_num)).isEmpty()) {
                areParamsBad = false;
            }
        }

        if (given_name != null && !given_name.isEmpty()) {

            given_name = given_name.replace("GIVENNAME=", "");

            if (!(given_name = removeIllegalChars(given_name)).isEmpty()) {
                areParamsBad = false;
            }
        }

        if (surname != null && !surname.isEmpty()) {

            surname = surname.replace("SURNAME=", "");

            if (!(surname = removeIllegalChars(surname)).isEmpty()) {
                areParamsBad = false;
            }
        }

        if (org != null && !org.isEmpty()) {

            org = org.replace("O=", "");

            if (!(org = removeIllegalChars(org)).isEmpty()) {
                areParamsBad = false;
            }
        }

        if (unit_name != null && !unit_name.isEmpty()) {

            unit_name = unit_name.replace("OU=", "");

            if (!(unit_name = removeIllegalChars(unit_name)).isEmpty()) {
                areParamsBad = false;
            }
        }

        if (country != null && !country.isEmpty()) {

            country = country.replace("C=", "");

            if (!(country = removeIllegalChars(country)).isEmpty()) {
                areParamsBad = false;
            }
        }

        if (title != null && !title.isEmpty()) {

            title = title.replace("T=", "");

            if (!(title = removeIllegalChars(title)).isEmpty()) {
                areParamsBad = false;
            }
        }

        // The KO text lists the seven fields that decide validity.
        if (areParamsBad) {
            return "KO-" + "parametri non validi per la creazione del CSR: SerialNumber, GivenName, Surname, Organization, OrganizationUnit, Country, Title non possono essere tutti nulli";
        }

        // A null mail becomes empty, so the rfc822Name is always present, possibly empty.
        if (mail == null)
            mail = "";

        // Stays empty until an error or the encoded request is stored.
        String returngen = "";

        try {

            PKCS11Session session = null;

            try {

                // Repeats discovery, then opens the session on the passed card's slot.
                refreshCard(card);

                session = card.getSlot().openSession(6L, null, null);

            } catch (CapiPKCS11Exception pkcs11Ex) {
                log.debug(pkcs11Ex.getMessage());
                // Open failures return at once. No session exists, so no cleanup is needed.
                return "KO-" + "Errore in fase di apertura sessione: " + pkcs11Ex.getMessage();
            }

            // A null session also returns early without any token work.
            if (session == null)
                return "KO-" + "Errore in fase di apertura sessione";

            try {

                // Public key looked up by CKA_ID keyID without logging in.
                long[] atts = new long[]{
                        PKCS11Constants.CKA_CLASS,
                        PKCS11Constants.CKA_ID
                };

                Object[] attValues = new Object[]{
                        PKCS11Object.PUBLIC_KEY,
                        keyID
                };

                // Every matching public key is gathered, not only the first.
                PKCS11Object aPublic_key[] = null;

                try {

                    // trovo la chiave pubblica
                    List<PKCS11Object> lRet = new ArrayList<>();

                    // The list is filled while the find is open. The find is ended only
                    // afterwards.
                    session.findObjectsInit(atts, attValues);

                    for (PKCS11Object myObj : session.findObject())
                        lRet.add(myObj);

                    // An empty result gives a zero-length array, not null.
                    aPublic_key = lRet.toArray(new PKCS11Object[lRet.size()]);

                    session.findObjectsFinal();

                } catch (CapiPKCS11Exception pkcs11Ex) {
                    log.debug(pkcs11Ex.getMessage());
                    returngen = "KO-" + pkcs11Ex.getMessage();
                }

                // This if has no braces, so it guards the whole if/else that follows.
                if (returngen.equals(""))

                    // trovo la chiave pubblica
                    if (aPublic_key != null) {

                        // -1 means no public key was found whose CKA_ID matches keyID.
                        int pIndex = -1;

                        // Scans all matches and keeps the index of the last one whose UTF-8 CKA_ID
                        // equals keyID. An empty array leaves pIndex at -1.
                        for (int tm = 0; tm < aPublic_key.length; tm++) {

                            String keyIDtm = new String(aPublic_key[tm].getByteArrayAttributeValue(PKCS11Constants.CKA_ID), "UTF-8");

                            // chiave trovata
                            if (keyIDtm.equals(keyID))
                                pIndex = tm;
                        }

                        if (pIndex >= 0) {

                            // rec CSR (PKCS#10 format)
                            PublicKey pubKey = null;
                            PrivateKey priKey = null;

                            TokenSpi token = null;

                            try {

                                try {

                                    // genero la chiave pubblica da modulo ed esponente del primo oggetto trovato
                                    BigInteger modulus = new ASN1Integer(aPublic_key[0].getByteArrayAttributeValue(PKCS11Constants.CKA_MODULUS)).getPositiveValue();
                                    // The key material is read from aPublic_key[0], as the
                                    // existing comment above states.
                                    BigInteger publicExponent = new ASN1Integer(aPublic_key[0].getBigIntegerAttributeValue(PKCS11Constants.CKA_PUBLIC_EXPONENT)).getPositiveValue();

                                    RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, publicExponent);

                                    KeyFactory kf = KeyFactory.getInstance("RSA");
                                    pubKey = kf.generatePublic(spec);

                                } catch (NoSuchAlgorithmException nsAEx) {
                                    returngen = "KO-" + nsAEx.getMessage();
                                } catch (InvalidKeySpecException invKeyex) {
                                    returngen = "KO-" + invKeyex.getMessage();
                                } catch (Exception ex) {
                                    returngen = "KO-" + ex.getMessage();
                                }

                                // trovo la chiave privata
                                try {

                                    // The private key comes through the card's TokenSpi session,
                                    // opened with the PIN or the family default PIN.
                                    token = card.getToken();

                                    token.openSession(false, pin.equals("") ? card.getCardFamily().getDefaultPIN() : pin);

                                    // private key objects
                                    for (String label : TokenHelper.listObjects(token, null, (byte) 12)) {
                                        // The hex object ID of each private-key label is decoded
                                        // and compared with keyID as text.
                                        String fKeyID = new String(Hex.decode(TokenHelper.getObjectID(token, label)));

                                        if (keyID.equals(fKeyID)) {
                                            priKey = TokenHelper.getPrivateKeyByAlias(token, label);
                                            // Stops at the first matching private key.
                                            break;
                                        }

                                    }

                                } catch (Exception e) {
                                    log.error("Errore in fase di recupero chiave privata: ", e);
                                    returngen = "KO-" + CardUtils.class.getName() + "-" + "Errore in fase di recupero chiave privata: " + e.getMessage();
                                }

                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                                returngen = "KO-" + e.getMessage();
                            }

                            // added subjectAlternativeName RFC rfc822Name (Email)(RFC2459)
                            GeneralNames subjectAltName;
                            Attribute extATT;

                            try {

                                // A null or blank strupn gives only the rfc822Name.
                                if (strupn == null || strupn.trim().equals("")) {
                                    subjectAltName = new GeneralNames(new GeneralName(GeneralName.rfc822Name, mail.toLowerCase().replace("\"", "")));
                                } else {
                                    // UPN as otherName (Microsoft UPN OID) together with the e-mail
                                    DERSequence upnSequence = new DERSequence(new ASN1Encodable[]{
                                            new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"),
                                            new DERTaggedObject(true, 0, new DERUTF8String(strupn)),
                                    });

                                    // The UPN value is a UTF8String under explicit tag [0] after
                                    // the type OID, wrapped as an otherName.
                                    GeneralName upnName = new GeneralName(GeneralName.otherName, upnSequence);
                                    GeneralName emailName = new GeneralName(GeneralName.rfc822Name, mail.toLowerCase().replace("\"", ""));

                                    // The e-mail is listed first and the UPN second in the
                                    // subjectAltName.
                                    subjectAltName = new GeneralNames(new GeneralName[]{emailName, upnName});
                                }

                                // Parallel vectors of extension OIDs and values, combined by
                                // position below.
                                Vector<ASN1ObjectIdentifier> oids = new Vector<ASN1ObjectIdentifier>();
                                Vector<X509Extension> values = new Vector<X509Extension>();
                                oids.add(X509Extension.subjectAlternativeName);
                                values.add(new X509Extension(false, new DEROctetString(subjectAltName)));

                                // only if exist...
                                if (date_birth != null && !date_birth.equals("")
                                        && date_birth.matches("^(0[1-9]|[12][0-9]|3[01])[- /.](0[1-9]|1[012])[- /.](19|20)\\d\\d$")) {
                                    //composizione della subjectDirectoryAttributes
                                    oids.add(X509Extension.subjectDirectoryAttributes);

                                    // The date must be slash-separated to parse with the
                                    // dd/MM/yyyy pattern, although the regex also accepts -, space
                                    // and . separators.
                                    ASN1EncodableVector v = new ASN1EncodableVector();

                                    SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy");
                                    SimpleDateFormat destFormat = new SimpleDateFormat("yyyyMMdd");

                                    // For example, 31/12/1975 becomes 19751231000000Z.
                                    String convDate = destFormat.format(myFormat.parse(date_birth)) + "000000Z";

                                    v.add(new DERGeneralizedTime(convDate));
                                    Attribute att = new Attribute(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.9.1"), new DERSet(v));

                                    Vector<Attribute> vAtt = new Vector<Attribute>();

                                    vAtt.add(att);

                                    SubjectDirectoryAttributes attributesCSR = new SubjectDirectoryAttributes(vAtt);
                                    values.add(new X509Extension(false, new DEROctetString(attributesCSR)));

                                }

                                // One or two non-critical extensions, in the order they were
                                // added.
                                X509Extensions ext = new X509Extensions(oids, values);

                                // The extensions travel in the PKCS#9 extensionRequest attribute.
                                extATT = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(ext));

                                // vectors for our CSR in correct form
                                String dName = "";

                                // MAP parameters to load and correct insert of data into DN
                                if (ser_num != null && !ser_num.equals("")) dName += "SERIALNUMBER=" + ser_num;
                                // DN order: SERIALNUMBER, C, then a CN of serial/card-serial.hash,
                                // then GIVENNAME, SURNAME, T, O and OU. Each part appears only
                                // when its value is non-empty.
                                if (country != null && !country.equals("")) dName += ", C=" + country;
                                // The CN needs both ser_num and hashPDATA. For example,
                                // "RSSMRA/0001.abc".
                                if ((ser_num != null && !ser_num.equals("")) && (hashPDATA != null && !hashPDATA.equals("")))
                                    dName += ", CN=" + ser_num + "/" + card.getSerial() + "." + hashPDATA;
                                // The given name is added after the CN, so it follows the
                                // composite CN in the DN string.
                                if (given_name != null && !given_name.equals("")) dName += ", GIVENNAME=" + given_name;
                                if (surname != null && !surname.equals("")) dName += ", SURNAME=" + surname;
                                if (title != null && !title.equals("")) dName += ", T=" + title;
                                if (org != null && !org.equals("")) dName += ", O=" + org;
                                if (unit_name != null && !unit_name.equals("")) dName += ", OU=" + unit_name;

                                // Removes the separator left when SERIALNUMBER was absent.
                                if (dName.startsWith(", ")) dName = dName.substring(2);

                                // built DN from partials
                                dName = dName.replace("\\\"", "").replace("\"", "");

                                // Plus signs are removed before parsing so the DN has no
                                // multi-valued RDNs.
                                X500Principal cdName = new X500Principal(removePlusSigns(dName));

                                // The request is built and signed as in buildCsr, with SHA1withRSA
                                // through the project's signing provider.
                                try {

                                    // build PKCS10 ...
                                    PKCS10CertificationRequestBuilder certGen = new JcaPKCS10CertificationRequestBuilder(
                                            cdName, pubKey);

                                    // now insert attributes to request
                                    certGen.addAttribute(extATT.getAttrType(), extATT.getAttributeValues());

                                    // now gen and sign ...
                                    PKCS10CertificationRequest cRequest = certGen.build(new JcaContentSignerBuilder("SHA1WithRSAEncryption")
                                            .setProvider(SellatecSingleton.getSellatecProvider())
                                            .build(priKey));

                                    // generated request was in der format
                                    byte[] reqBytes = cRequest.getEncoded();

                                    // The DER request is Base64-encoded and becomes the result.
                                    if (reqBytes != null) {

                                        // Base64 encoding ...
                                        returngen = new String(Base64.encode(reqBytes));
                                    }

                                } catch (Exception e) {
                                    log.error(e.getMessage(), e);
                                    returngen = "KO-" + e.getMessage();
                                } finally {
                                    // Closes the TokenSpi session after signing, whether it
                                    // succeeded or failed.
                                    if (token != null)
                                        token.closeSession();
                                }

                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                                returngen = "KO-" + e.getMessage();
                            }
                        } else {
                            // Keys were found for the template but none whose ID decodes to keyID.
                            returngen = "KO-" + "Nessuna chiave pubblica corrispondente al keyID passato trovata";
                        }
                    } else {
                        // Reached when the search itself failed.
                        returngen = "KO-" + "Nessuna chiave pubblica corrispondente al keyID passato trovata";
                    }

            } catch (Exception pkcs11Ex) {
                log.error(pkcs11Ex.getMessage(), pkcs11Ex);
                // Other failures inside the session block return KO- with the message.
                returngen = "KO-" + pkcs11Ex.getMessage();
            } finally {
                // Close errors are absorbed so they cannot replace the result.
                try {
                    if (session != null) {
                        try {
                            session.logout();
                        } catch (CapiPKCS11Exception pkcs11Ex) {
                            log.debug(pkcs11Ex.getMessage());
                        }
                        session.close();
                    }
                } catch (Exception endEx) {
                    // do nothing, unused resource
                }
            }

        } catch (Exception ex) {
            log.debug("Errore nella generazione CSR CNS", ex);
            // Failures outside the session block, such as discovery errors, end here.
            returngen = "KO-" + CardUtils.class.getName() + "-" + ex.getMessage();
        }

        return returngen;

    }

    /**
     * @param card - card from which to take information
     * @param pin - card pin
     * @param ser_num - user's serial number
     * @param keyID - ID of the card's key used to generate the request
     * @param country - user's nation
     * @param common_name - common name (only logged)
     * @param given_name - user's name
     * @param surname - user's surname
     * @param org - user's organization
     * @param unit_name - name of the organizational unit
     * @param date_birth - date of birth of the user
     * @param mail - user's mail
     * @param shaHashPDATA - hashPDATA used for CNS
     * @param title - user's title
     * @param strUPN - user's UPN value
     **/
    public static String createCSR_CNS(
                                       Card card,
                                       String pin,
                                       String ser_num,
                                       String keyID,
                                       String country,
                                       String common_name,
                                       String given_name,
                                       String surname,
                                       String org,
                                       String unit_name,
                                       String date_birth,
                                       String mail,
                                       String shaHashPDATA,
                                       String title,
                                       String strUPN) {

        // Passes every argument straight to buildCsrCns.
        return buildCsrCns(card, pin, ser_num, keyID, country, common_name,
                given_name, surname, org, unit_name, date_birth, mail, shaHashPDATA, title, strUPN);

    }

    /**
     * @param card - card from which to take information
     * @param ser_num - user's serial number
     * @param keyID - ID of the card's key used to generate the request
     * @param country - user's nation
     * @param common_name - common name (only logged)
     * @param given_name - user's name
     * @param surname - user's surname
     * @param org - user's organization
     * @param unit_name - name of the organizational unit
     * @param date_birth - date of birth of the user
     * @param mail - user's mail
     * @param shaHashPDATA - hashPDATA used for CNS
     * @param title - user's title
     * @param strUPN - user's UPN value
     **/
    public static String createCSR_CNS(
                                       Card card,
                                       String ser_num,
                                       String keyID,
                                       String country,
                                       String common_name,
                                       String given_name,
                                       String surname,
                                       String org,
                                       String unit_name,
                                       String date_birth,
                                       String mail,
                                       String shaHashPDATA,
                                       String title,
                                       String strUPN) {

        // The empty PIN makes buildCsrCns open the token with the family default PIN.
        return buildCsrCns(card, "", ser_num, keyID, country, common_name,
                given_name, surname, org, unit_name, date_birth, mail, shaHashPDATA, title, strUPN);

    }

    /**
     *
     * @param str stringa in formato UTF-8
     * @return Stringa con caratteri illegali per un DN escapati/corretti
     */
    protected static String removeIllegalChars(String str) {

        // input could not be null or not a correct string in UTF-8
        if (str == null || str.isEmpty())
            return "";
        
        // Builds the escaped value char by char. Any leading escape goes in first.
        String strRet = "";
        
        // The first character could be: 'white space' or '#'
        if (str.startsWith("\\ ") || str.startsWith("\\#")) {

            // A leading space or # already escaped with a backslash is copied unchanged.
            strRet = str.substring(0, 2);
            str = str.substring(2);
        } else if (str.startsWith(" ") || str.startsWith("#")) {

            // An unescaped leading space or # gets a backslash, as RFC 2253 requires at the start
            // of a value. For example, "#1" becomes "\#1".
            strRet = "\\" + str.substring(0, 1);
            str = str.substring(1);
        }

        // keep the following leading spaces
        while (str.length() > 0 && str.startsWith(" ")) {

            // Spaces right after that first one are kept without escaping.
            strRet += " ";
            str = str.substring(1);
        }
        
        // isToReturn controls the final trim. It is cleared only when an escaped trailing space
        // must survive.
        boolean isEndSpace = false;
        boolean isToReturn = true;
        
        // Set when the value ends with a space, which enables the trailing-space handling inside
        // the loop.
        if (str.endsWith(" "))
            isEndSpace = true;
        
        // Length of the current run of backslashes. An odd run means the next character is
        // escaped.
        int slashCount = 0;
        
        // Backslashes only grow the run and are copied. Other characters decide whether a
        // backslash must be added before them.
        for (int i = 0; i < str.length(); i++) {
            
            char ch = str.charAt(i);

            // Backslashes are counted here and are still copied by the append at the end of the
            // loop.
            if (ch == '\\') {
                // count queued escape characters
                slashCount = slashCount + 1;
            } else {
                // Special DN characters handled here: comma, plus, <, >, ; and double quote.
                if (ch != ',' && ch != '+' && ch != '<' && ch != '>' && ch != ';' && ch != '"') {
                    // A trailing space after an odd run is kept, and the final trim is skipped.
                    // For example, "ab\ " stays as it is. After an even run the space is dropped:
                    // "ab " becomes "ab".
                    if (isEndSpace && ch == ' ' && i >= str.trim().length()) {
                        // An odd run means the trailing space is escaped, so isToReturn is cleared
                        // and the final trim is skipped.
                        if (slashCount % 2 != 0) {
                            // if there is an ODD number escape character 
                            // the trailing space is escaped and must be kept
                            isToReturn = false;
                        } else {
                            // if there is an EVEN number escape character
                            // the trailing space is removed
                            strRet = strRet.trim();
                        }
                    } else if (slashCount % 2 != 0) {
                        // ODD number of escape characters before an ordinary character
                        strRet += "\\";
                    }
                } else if (i == 0 || slashCount % 2 == 0) {
                    // special DN character not yet escaped
                    strRet += "\\";
                }

                // Any non-backslash character ends the current run.
                slashCount = 0;
            }

            // Every character is copied, backslashes included. For example, "a\b" becomes a\\b,
            // because an odd run before an ordinary character gets an extra backslash. "Rossi,
            // Mario" becomes "Rossi\, Mario".
            strRet += ch;
        }

        // if before the end of the string there is an ODD number escape character
        if(slashCount % 2 != 0)
            strRet += "\\";

        // if necessary to remove the last space
        if(isToReturn)
           strRet = strRet.trim();
        
        // An odd run at the end gets one more backslash. For example, "abc\" ends as "abc\\".
        return strRet;

    }

    /** SHA-1 della stringa (ISO-8859-1) codificato in Base64 */
    private static String sha1Base64(String data)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {

        // SHA-1 from the Bouncy Castle provider held in ProvUtils.
        MessageDigest md = MessageDigest.getInstance("SHA-1", ProvUtils.bcProvider);

        // ISO-8859-1 gives one byte per char, so data.length() equals the byte count. Chars above
        // 255 become '?' bytes.
        md.update(data.getBytes("iso-8859-1"), 0, data.length());
        byte[] sha1hash = md.digest();

        // A 20-byte digest becomes 28 Base64 characters.
        return new String(Base64.encode(sha1hash));

    }

    /** SHA-256 della stringa (ISO-8859-1) */
    private static byte[] sha256Bytes(String data)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {

        // The 32-byte digest is the AES-256 key used by decryptAes.
        MessageDigest md = MessageDigest.getInstance("SHA-256", ProvUtils.bcProvider);
        // As in sha1Base64, the length in chars equals the byte count under ISO-8859-1.
        md.update(data.getBytes("iso-8859-1"), 0, data.length());
        return md.digest();
    }

    /** logout (errori ignorati) e login utente con il PIN fornito */
    private static void login(PKCS11Session session, String pin) throws CapiPKCS11Exception {
        // PKCS#11 login state is shared by all sessions of the application. Clearing any earlier
        // login first avoids an already-logged-in refusal.
        try {
            session.logout();
        } catch (CapiPKCS11Exception pkcs11Ex) {
            log.debug(pkcs11Ex.getMessage());
        }
        // Always a user login. The SO role is used only in changePuk and initPin.
        session.login(false, pin);
    }

    /** 
     * @param config
     * @param atrList
     * @return
     */
    private static List<CardFamilyMatch> identifyModules(CardUtilsConfig config, List<ATR> atrList, boolean single)  {

        // Returns the family matches to initialise. An override path replaces ATR matching
        // completely, and runtime type 0 appends one more fixed family.
        log.debug("identifyModules() start");

        // The full family list is dumped only at debug level.
        if (log.isDebugEnabled()) {

            log.debug("List of modules into DB");

            for (CardFamily cardfamily : cardService.getCardStore().getCardFamilies()) {
                log.debug("  Module: " + cardfamily.getName());
            }

        }

        // Lista finale dei driver corrispondenti agli ATR rilevati
        List<CardFamilyMatch> appMatchFamilies = null;

        // check for override of modules configured by launching applications
        if (config.getP11Override() != null && !config.getP11Override().isEmpty()) {

            // With an override path the ATR list is never used.
            log.debug("Loading custom override module " + config.getP11Override());

            // True only when the remembered custom family was built from the same path. It is then
            // reused without initialising again.
            boolean modAlreadyLoaded = false;

            // unload previously loaded module
            if (customFamily != null) {

                // check if module comes from a dll different from requested one
                if (!customFamily.getLib().get(0).equals(config.getP11Override())) {

                    // unload previously loaded module to clear
                    try {
                        // A different path: the old module is finalized first. Finalize errors are
                        // only logged so the switch continues.
                        customFamily.getPKCS11(false).libFinalizePublic();
                    } catch (Throwable ex) {
                        log.error("Error closing custom module currently open (" + customFamily.getName() + "): " + ex.getMessage());
                    }

                    // remove module from modules list
                    cardService.getCardStore().getCardFamilies().remove(customFamily);

                } else {
                    // Same path as before, so the existing family and its loaded module are kept.
                    modAlreadyLoaded = true;
                }
            }

            // create new cardFamily with dll explicit request
            if (modAlreadyLoaded == false) {

                // New CUSTOM family with no CNS or DS strategy. Its only library is the override
                // path.
                customFamily = new CardFamily(FamilyName.CUSTOM.get(), "12345", "12345678", CNSStrategy.NONE, DSStrategy.NONE);
                // The override path is wrapped as the family's single custom library.
                customFamily.getLib().add(new CardLibrary.CustomCardLibrary(config.getP11Override()));

                // Added to the shared store so later lookups and removals see it.
                cardService.getCardStore().getCardFamilies().add(customFamily);
            }

            // With an override, the result is exactly one match tagged CUSTOMOVERRIDE, whatever
            // readers are present.
            appMatchFamilies = new ArrayList<>();
            appMatchFamilies.add(new CardFamilyMatch(customFamily, "CUSTOMOVERRIDE"));

        } else {

            // ad ogni atr va associato il cardFamily
            log.debug("Select modules by ATR");

            // Each ATR maps to at most one family match, and unknown ATRs are skipped. An error
            // stops the loop but keeps the matches found so far.
            try {
                for (ATR atr : atrList) {

                    // The list is created lazily, so an empty ATR list leaves it null.
                    if (appMatchFamilies == null)
                        appMatchFamilies = new ArrayList<>();

                    CardFamilyMatch fam;

                    // getFromAtr returns null for an ATR that belongs to no known family.
                    if ((fam = cardService.getFromAtr(atr)) != null)
                        appMatchFamilies.add(fam);

                }

            } catch (Throwable t) {
                // Logged only. Matches gathered before the failure are kept.
                log.error(t.getMessage(), t);
            }

            // A null list means no ATR matched or none was read.
            if (appMatchFamilies != null) {

                log.info(String.format("%d CardFamilies selected:", appMatchFamilies.size()));

                for (int i = 0; i < appMatchFamilies.size(); i++) {
                    log.info(String.format("Lector %s CardFamily %s", appMatchFamilies.get(i).getTerminalName(), appMatchFamilies.get(i).getFamily().getName()));
                }

            } else {

                log.info("No module is selected!");

            }

        }

        // if specified use a different type of native library
        if (config.getRuntimeType() == 0) {

            // Runtime type 0 adds a family for a fixed native library name chosen per OS through
            // JNA Platform: a bare name by default, with .so on Linux and .dylib on macOS.
            String akModule = "bit4xpki";

            // JNA Platform decides the file name, so the same configuration works on each OS.
            if (Platform.isLinux()) {
                akModule = "libbit4xpki.so";
            } else if (Platform.isMac()) {
                akModule = "libbit4xpki.dylib";
            }

            // fake identification to automatically load PKCS11 Card Library of aks
            CardFamily mod = new CardFamily("ArubaKeyModule", "12345", "12345678", CNSStrategy.LABEL, DSStrategy.LABEL);
            // The match tag AK identifies this forced entry among the results.
            CardFamilyMatch matchAK = new CardFamilyMatch(mod, "AK");
            // Index of the family with the fixed name. Only the first one found is removed, and
            // the loop breaks at once after modifying the list.
            int positionToDelete = 0;
            mod.getLib().add(new CardLibrary.CustomCardLibrary(akModule));
            log.info("Verifico presenza modulo ArubaKey precaricato");
            // Removing first and adding afterwards keeps at most one such family in the store per
            // call.
            for (CardFamily moduleLib : cardService.getCardStore().getCardFamilies()) {
                if (moduleLib.getName().equals("ArubaKeyModule")) {
                    log.info("Trovato - rimuovo");
                    // Removal by position. The counter tracks the loop index because of the
                    // enhanced for.
                    cardService.getCardStore().getCardFamilies().remove(positionToDelete);
                    break;
                }
                positionToDelete++;
            }
            log.info("Forzo caricamento modulo AK su lista moduli preesistente");
            // The new family is appended to the shared store so discovery finds its library.
            cardService.getCardStore().getCardFamilies().add(mod);
            if (appMatchFamilies == null)
                appMatchFamilies = new ArrayList<>();
            // The forced match is added even when ATR matching found nothing.
            appMatchFamilies.add(matchAK);

        }

        log.debug("identifyModules() end");

        // Null when there is no override, no ATR matched, and the runtime type is not 0.
        // retrieveCardMap then throws NO_MODULE_LOADED.
        return appMatchFamilies;
    }

    /** cerco tutte le card presenti in lettori nel sistema
     *
     * @return Mappa delle card rilevate
     * @throws IOException
     * @throws CapiPKCS11Exception
     */
    @Deprecated
     public static Map<CardFamily, List<Card>> retrieveCardMap(ConfigParameter config)
            throws IOException, CapiPKCS11Exception {

         // Same three-field copy as retrieveCardListV2 before delegating.
         CardUtilsConfig conf = new CardUtilsConfig();

         conf.setP11Override(config.getP11Override());
         conf.setIgnoreATR(config.getIgnoreAtr());
         conf.setRuntimeType(config.getRuntimeType());

            return retrieveCardMap(conf);

     }

    @Deprecated
     public static Map<CardFamily, List<Card>> retrieveCardMap(CardUtilsConfig config)
            throws IOException, CapiPKCS11Exception {

        // Builds the family-to-cards map: read the ATRs, pick the families, initialise each
        // module, collect cards from slots with tokens, then apply three final checks.
        log.debug("retrieveCardMap() start");

        try {

            // Keyed by CardFamily. Each family's list is created the first time one of its slots
            // holds a token.
            Map<CardFamily, List<Card>> cardsMap = new HashMap<>();
            // ATRs of the inserted cards from the PC/SC layer.
            List<ATR> atrs = SCardUtils.retrieveATR();
            // Starts at the number of ATRs read and grows for each present token found below.
            int detectedCount = atrs.size();

        List<CardFamilyMatch> families;
        // A null result means no module could be chosen.
        if ((families = identifyModules(config, atrs, true)) == null) {
            throw new IOException(NO_MODULE_LOADED);
        }

        // Each match is handled on its own, so one failing family does not stop the others.
        for (CardFamilyMatch appFam : families) {

            // Null entries in the match list are skipped.
            if (appFam != null) {

                NativePKCS11 nlpkcs11;

                try {

                    log.debug("-- try to initialize the module " + appFam.getFamily().getName() + " --");

                    // Loads and initialises the family's native library.
                    nlpkcs11 = CardService.initModule(appFam.getFamily());

                } catch (Exception ex) {
                    log.debug("module is skipped because an exception was thrown");
                    // A family whose module fails to initialise is skipped, noted only at debug
                    // level.
                    continue;
                }

                // A null instance means no native library was selected, and the family is skipped.
                if (nlpkcs11 != null) {

                    PKCS11Slot slotPCSC[] = null;

                    try {
                        // A slot-list failure is logged with its error code, and the family is
                        // skipped.
                        slotPCSC = nlpkcs11.getSlotList(true);
                    } catch (CapiPKCS11Exception pkcs11Ex) {
                        log.error(pkcs11Ex.getMessage() + " code: " + pkcs11Ex.getErrorCode());
                    }

                    // A null slot array skips this family.
                    if (slotPCSC != null) {

                        // Stays true when none of this family's slots reports a token, and then
                        // the family gets no map entry.
                        boolean noCardFound = true;

                        // Each slot with a token adds one to detectedCount. For example, one ATR
                        // plus one token slot gives 2. Only a total of zero raises
                        // NO_CARD_DETECTED.
                        for (PKCS11Slot slot : slotPCSC) {
                            if (slot.getInfo().tokenPresent()) {
                                noCardFound = false;
                                detectedCount++;
                            }
                        }

                        // Cards are collected only for families with at least one token present.
                        if (!noCardFound) {

                            // The family's list exists before collectCards runs, so even a family
                            // whose cards are all filtered out leaves an empty entry.
                            if (cardsMap.get(appFam.getFamily()) == null)
                                cardsMap.put(appFam.getFamily(), new ArrayList<Card>());

                            List<Card> cards;

                            // collectCards receives the family's current list. The cards it
                            // returns are then appended to that same list, after the blacklist
                            // filter.
                            if ((cards = CardService.collectCards(appFam, cardsMap.get(appFam.getFamily()), null)) != null && cards.size() > 0) {

                                for (Card card : cards) {

                                    // A match on the blacklisted serial, ignoring case, drops the
                                    // card.
                                    if (!card.getSerial().equalsIgnoreCase(blackListSerial)) {
                                        // The config is stored on the card so refreshCard can
                                        // repeat this discovery.
                                        card.setSetup(config);
                                        cardsMap.get(appFam.getFamily()).add(card);
                                    }

                                }
                            }
                        } else {
                            // The family had slots but none with a token, so it adds nothing to
                            // the map.
                            log.debug("module is skipped because no card is inserted into slots assigned to it");
                        }
                    } else {
                        log.debug("module is skipped because no terminal slots are assigned to it");
                    }

                } else {
                    log.debug("module is skipped because no native PKCS11 lib was selected");
                }

            }
        }

        // Zero means no ATR was read and no slot reported a token anywhere.
        if (detectedCount == 0) {
            throw new IOException(NO_CARD_DETECTED);
        }

        // An empty map means no family had a slot with a token. A family whose cards were all
        // filtered still counts as an entry.
        if (cardsMap.isEmpty()) {
            throw new IOException(NO_MODULE_LOADED);
        }

        // Last check: if no native module instance is alive, NO_CARD_LOADED is thrown even though
        // the map has entries.
        int inst = NativePKCS11.nativeInstancesCount();

        if (inst == 0) {
            throw new IOException(NO_CARD_LOADED);
        }

        // Return CardList
        return cardsMap;
    } finally {
        // Logged on every exit, including the IOExceptions thrown above.
        log.debug("retrieveCardMap() end");
    }
}
}
