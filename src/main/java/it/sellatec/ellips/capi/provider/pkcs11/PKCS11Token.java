package it.sellatec.ellips.capi.provider.pkcs11;

import esecurity.enroll.CSRUtils;
import esecurity.enroll.bean.CertificateFields;
import esecurity.enroll.bean.GeneralNames;
import esecurity.enroll.constants.KeyAlgo;
import esecurity.enroll.constants.KeyType;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.RecoverySessionCredential;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
import it.sellatec.ellips.capi.util.ECUtils;
import it.sellatec.ellips.capi.util.KeyUtils;
import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11;
import it.sellatec.pkcs11.PKCS11Info;
import it.sellatec.pkcs11.PKCS11MechanismInfo;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.PKCS11SlotInfo;
import it.sellatec.pkcs11.PKCS11TokenInfo;
import it.sellatec.pkcs11.Pkcs11ExceptionUtils;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.NativePKCS11Session;
import it.sellatec.pkcs11.nat.NativePKCS11Slot;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.pkcs11.card.CNSStrategy;
import it.ralvanex.ca.pkcs11.card.Card;
import it.ralvanex.ca.pkcs11.card.CardFamily;
import it.ralvanex.ca.pkcs11.card.DSStrategy;
import it.ralvanex.ca.pkcs11.card.FSStrategy;
import it.ralvanex.ca.pkcs11.card.FSStrategyParameters;
import it.ralvanex.ca.pkcs11.card.athena.AthenaDsFsGenerator;
import it.ralvanex.ca.pkcs11.card.athena.AthenaFsStrategyParameters;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.SECObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * Implementazione di token PKCS11
 */
public class PKCS11Token extends TokenSpi {

  private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

  /**
   * Famiglia di schede in gestione
   */
  private CardFamily cardFamily = null;
  private DsPinCallBack dsPinCallBack = null;
  /**
   * Genera ID delle chiavi corti (8 caratteri base64)
   */
  public static boolean mcccompatibilitymode = true;

  private PKCS11 pkcs11 = null;
  private PKCS11Slot slot = null;
  private PKCS11SlotInfo slotInfo = null;
  private PKCS11TokenInfo tokenInfo = null;
  private long tokenInfoTime = 0;
  private PKCS11Session session = null;
  private String[] libInfo = null;
  private String libName = null;
  private int slotId = -1;
  /*
   * Option bits:
   * 0x001 import not allowed, 0x002 export not allowed, 0x004 sensitive private keys,
   * 0x008 no unblock, 0x010 direct unblock, 0x020 no login (public session),
   * 0x040 label as serial / Ellips unblock / fixed public exponent,
   * 0x080 cached slot and token info, 0x100 raw label mode, 0x200 private public keys
   */
  private int flags = 0;

  private byte[] dummyLabelPrefix = new byte[]{'z', '{', '|', '}', '\u007e', '\u007f'};
  private int dummyLabelCounter = 0;
  private static boolean ckaPrivate = false;

  private HashMap<String, Pkcs11KeyEntry> objects = null; // label=alias
  private HashMap<String, Pkcs11KeyEntry> objectsById = null; // key id -> entry
  private boolean lockGeneratedTokenObject = false;
  private Bit4IDConfigPkcs11Params enableSessionGui = Bit4IDConfigPkcs11Params.DEFAULT;
  private Bit4IDConfigPkcs11Params enableDsPinIsCnsPin = Bit4IDConfigPkcs11Params.DEFAULT;
  private boolean loggedIn = false;

  /**
   * Crea il token
   */
  public PKCS11Token() {
    logger.debug("build new PKCS11Token");
  }

  /**
   * Controlla se esiste l'oggetto
   *
   * @param alias Alias da controllare
   * @return boolean Vero se l'oggetto esiste
   * @throws CapiException Errore API di protezione
   */
  public boolean exist(String alias) throws CapiException {
    if (objects == null) {
      throw new CapiException("Session not opened", 10013);
    }
    return objects.containsKey(alias);
  }

  public String generateID(String[] tokenArgs) {
    libName = tokenArgs[0];
    slotId = -1;

    if (tokenArgs.length > 1 && tokenArgs[1] != null) {
      slotId = Integer.parseInt(tokenArgs[1]);
    }
    return libName + "(slot=" + slotId + ")";
  }

  /**
   * Inizializza la libreria
   *
   * @param args Argomenti inizializzazione
   * @throws CapiException
   * @deprecated Informazioni parametro ignorate.
   */
  @Deprecated
  public void initializeLib(String[] args, boolean tokenSoftSia) throws CapiException {
    logger.debug("[PKCS11TokenConstants.initializeLib] con parametro tokenSoftSia");
    initializeLib(args);
  }

  /**
   * Inizializza la libreria
   *
   * @param args Argomenti inizializzazione
   * @throws CapiException
   */
  public void initializeLib(String[] args) throws CapiException {
    initProviders(this);

    //
    // parsing pkcs11 parameters
    //
    logger.debug("parsing pkcs11 args");
    // Argument layout: [0] library path, [1] slot ID, [2] option bits, [3] a number that is only
    // validated, [5] "y..." to set CKA_PRIVATE on generated RSA public keys. Index 4 is not read.
    if (args != null && args.length > 0 && args[0] != null) {
      libName = args[0];
      slotId = -1;
      flags = 0;
      // ckaPrivate is static, so resetting it here also changes what other instances generate.
      ckaPrivate = false;

      try {
        if (args.length > 1 && args[1] != null) {
          slotId = Integer.parseInt(args[1]);
        }

        if (args.length > 2 && args[2] != null) {
          flags = Integer.parseInt(args[2]);
        }

        if (args.length > 3 && args[3] != null) {
          // only validated, the value is not used
          Long.parseLong(args[3]);
        }

        if (args.length > 5 && args[5] != null) {

          if (args[5].toLowerCase().startsWith("y")) {
            ckaPrivate = true;
          }
        }
        logger.debug(new StringBuilder("using ckaprivate attribute set to ").append(ckaPrivate).toString());
      } catch (Exception e) {
        logger.debug(e.getMessage());
        throw new CapiException("Invalid parameters", 1002);
      }

      //
      // attempt to load pkcs11 library
      //
      try {
        logger.debug(
          new StringBuilder("loading actalisjpkcs11 library, then loading p11library: ").append(args[0]).toString());

        this.pkcs11 = NativePKCS11.getInstance(args[0], true);

        logger.debug("loaded  actalisjpkcs11 library");

        //
        // fill lib info for console command
        //
        PKCS11Info info = this.pkcs11.getInfo();

        logger.debug(new StringBuilder("library info:\n").append(info).toString());

        // Entries 5 to 8 stay "N/A" until getLibInfo fills them from the slot and token.
        libInfo = new String[9];
        libInfo[0] = new StringBuilder("Cryptoki ").append(info.cryptokiVersion()).append(" (java bridge v")
          .append(pkcs11.getBridgeVersion()).append(")").toString();
        libInfo[1] = new StringBuilder(libName).append(" (slot=").append(slotId).append(" flags=").append(flags)
          .append(")").toString();
        libInfo[2] = info.libraryDescription();
        libInfo[3] = info.libraryVersion().toString();
        libInfo[4] = info.manufacturerID();
        libInfo[5] = "N/A";
        libInfo[6] = "N/A";
        libInfo[7] = "N/A";
        libInfo[8] = "N/A";
      } catch (CapiPKCS11Exception e) {
        logger.debug(e.getMessage() + " code: " + e.getErrorCode());

        throw Pkcs11ExceptionUtils.toCapiException(e);
      } catch (Exception | Error e) {
        logger.debug(e.getMessage());

        throw new CapiException("Cannot link Library", 11000);
      }
    } else {
      throw new CapiException("Null parameters", 1001);
    }
  }

  /**
   * Inizializza la smartcard
   *
   * @param parameters Argomenti inizializzazione
   * @throws CapiException Errore API di protezione
   */
  public void initializeLib(TokenParameters parameters) throws CapiException {
    if (!(parameters instanceof Card)) {
      throw new UnsupportedOperationException("Not supported TokenParameters.");
    }
    Card card = (Card) parameters;
    this.cardFamily = card.getCardFamily();
    List<String> myParams = new LinkedList<>();
    myParams.add(cardFamily.getSelected_lib().getDrive());
    // The slot argument is the slot's native PKCS#11 ID, not its index in the slot list.
    myParams.add(String.format("%d", ((NativePKCS11Slot) card.getSlot()).getNativeID()));
    // The GEMALTO family gets option bit 0x04, so every private key it generates or imports is
    // sensitive.
    if (cardFamily.getName().equalsIgnoreCase("GEMALTO")) {
      myParams.add("4");
    }
    this.initializeLib(myParams.toArray(new String[0]));
  }

  public void setCardFamily(CardFamily cardFamily) {
    this.cardFamily = cardFamily;
  }

  /**
   * Rilascia la smartcard e le librerie associate
   */
  public void finalizeLib() {
    //
    // release pkcs11
    //
    try {
      // Each release step runs in its own try block, so a session that is already gone does not
      // stop the library from being unloaded.
      session.logout();
      this.loggedIn = false;
    } catch (Exception e) {
      logger.debug(e.getMessage());
    }
    try {
      session.close();
    } catch (Exception e) {
      logger.info(e.getMessage());
    }

    try {
      logger.debug("unloadLibrary ?");
      ((NativePKCS11) pkcs11).unloadLibrary();
    } catch (Exception | Error e) {
      logger.debug(e.getMessage());
    }

    pkcs11 = null;
    session = null;
    slot = null;
    slotInfo = null;
    libName = null;
    slotId = -1;
    flags = 0;
    libInfo = null;

    //
    // remove the Sellatec provider
    //
    removeProvider("Sellatec");
    logger.debug("closed Sellatec security provider");
  }

  /**
   * Fornisce informazioni sulla libreria e smartcard.
   * 9 elementi array:
   * <ol>
   * <li>pkcs11 spec version; </li>
   * <li>pkcs11 library name; </li>
   * <li>pkcs11 library desc; </li>
   * <li>pkcs11 lib. version; </li>
   * <li>pkcs11 lib. manufac.; </li>
   * <li>pkcs11 slot    desc; </li>
   * <li>pkcs11 slot    manu; </li>
   * <li>pkcs11 token   desc; </li>
   * <li>pkcs11 token   manu; </li>
   * </ol>
   *
   * @return {@inheritDoc }
   */
  public String[] getLibInfo() {
    try {
      if (!isTokenInserted()) {
        return libInfo;
      }

      // Slot and token fields are read fresh on each call. If the token is absent, or any read
      // fails, the array built at initialization is returned instead.
      String[] result = new String[9];

      // between [0,5[ info about library
      for (int i = 0; i < 5; i++) {
        result[i] = libInfo[i];
      }

      // [5,7[ info about slot
      // [7,9[ info about token
      //
      if ((flags & 0x80) != 0) {
        result[5] = this.slotInfo.description();
        result[6] = this.slotInfo.manufacturer();
        PKCS11TokenInfo info = getTokenInfoCached();
        logger.debug("get info from token");

        result[7] = info.model();
        result[8] = info.manufacturer();

        return result;
      }

      logger.debug("getting info ... ");
      PKCS11SlotInfo info = slot.getInfo();

      logger.debug("get info from tokenslot.");
      result[5] = info.description();
      result[6] = info.manufacturer();

      PKCS11TokenInfo tokenInfo = slot.getTokenInfo();
      logger.debug("get info from token.");

      result[7] = tokenInfo.model();
      result[8] = tokenInfo.manufacturer();

      return result;
    } catch (Exception e) {
      logger.debug(e.getMessage());
    }

    // generic error
    return libInfo;
  }

  /**
   * Determina se e' stata inserita una smartcard
   *
   * @return boolean Se e' valorizzato, la smartcard risulta inserita
   * @throws CapiException Errore API di protezione
   */
  public boolean isTokenInserted() throws CapiException {
    logger.debug("isTokenInserted?");
    //
    // shortcut using caching if already established
    //
    if (slot != null) {
      try {
        if ((flags & 0x80) != 0) {
          slotInfo = slot.getInfo();
          logger.debug("get info from tokenslot");

          if (slotInfo.tokenPresent()) {
            return true;
          }
        } else if (slot.getInfo().tokenPresent()) {
          logger.debug("tokenPresent into tokenslot");
          return true;
        }
      } catch (Exception e) {
        logger.debug(e.getMessage());
        logger.debug("...but the exception is ignored");
      }
    }

    // whatever here. try better check
    try {
      findTokenSlot();

      if ((flags & 0x80) != 0) {
        // verify slot
        slotInfo = slot.getInfo();
        logger.debug("get info after gettokenslot");

        if (slotInfo.tokenPresent()) {
          logger.debug("token present");
          return true;
        }
        return false;
      }

      // Without option bit 0x80, a successful slot lookup is taken as proof that a token is
      // present.
      return true;
    } catch (CapiException e) {
      // 10014 (invalid slot number) and 11004 are passed to the caller. Every other lookup failure
      // just means "not inserted".
      if (e.getErrorCode() == 10014) {
        throw e;
      }

      if (e.getErrorCode() == 11004) {
        throw e;
      }

      logger.debug(e.getMessage());
    } catch (Exception e) {
      logger.debug(e.getMessage());
      logger.debug("exception is ignored");
    } // anyway NOT inserted

    return false;
  }

  /**
   * Nome della libreria PKCS11
   *
   * @return String
   */
  public String getLibName() {
    return libName;
  }

  /**
   * Legge l'etichetta della smartcard
   *
   * @return String Etichetta
   * @throws CapiException Errore API di protezione
   */
  public String getLabel() throws CapiException {
    if (!isTokenInserted()) {
      throw new CapiException("Token not inserted", 10011);
    }

    try {
      if ((flags & 0x80) != 0) {
        PKCS11TokenInfo tokenInfo = getTokenInfoCached();
        logger.debug("get info from token");

        return tokenInfo.label();
      }

      return slot.getTokenInfo().label();
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage() + " code: " + e.getErrorCode());

      throw Pkcs11ExceptionUtils.toCapiException(e);
    }
  }

  /**
   * Legge il numero seriale della smartcard
   *
   * @return String Numero seriale
   * @throws CapiException Errore API di protezione
   */
  public String getSerialNumber() throws CapiException {
    if (!isTokenInserted()) {
      throw new CapiException("Token not inserted", 10011);
    }

    try {
      // Option bit 0x40 makes the token label act as the serial number.
      if ((flags & 0x40) != 0) {
        // the token label is used as serial number
        if ((flags & 0x80) != 0) {
          PKCS11TokenInfo tokenInfo = getTokenInfoCached();
          logger.debug("get info from token");

          return tokenInfo.label();
        }

        return slot.getTokenInfo().label();
      }

      return slot.getTokenInfo().serialNumber();
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage() + " code: " + e.getErrorCode());

      throw Pkcs11ExceptionUtils.toCapiException(e);
    }
  }

  /**
   * Determina la quantita' di memoria disponibile nella smartcard
   *
   * @return long Memoria disponibile in byte
   * @throws CapiException Errore API di protezione
   */
  public long getFreeSpace() throws CapiException {
    try {
      if (!isTokenInserted()) {
        throw new CapiException("Token not inserted", 10011);
      }

      if ((flags & 0x80) != 0) {
        PKCS11TokenInfo tokenInfo = getTokenInfoCached();
        logger.debug("get info from token");

        return tokenInfo.freePrivateMemory();
      }

      return slot.getTokenInfo().freePrivateMemory();
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage() + " code: " + e.getErrorCode());

      throw Pkcs11ExceptionUtils.toCapiException(e);
    }
  }

  /**
   * Cambio PIN
   *
   * @param oldPin Vecchio PIN
   * @param newPin Nuovo PIN
   * @throws CapiException Errore API di protezione
   */
  public void changePIN(String oldPin, String newPin) throws CapiException {
    if (!isTokenInserted()) {
      throw new CapiException("Token not inserted", 10011);
    }

    // if a user session is already open don't close and reopen
    boolean temporarySession = !isSessionOpen() || (isSessionOpen() && !loggedIn);

    if (temporarySession) {
      if (isSessionOpen()) {
        closeSession();
      }

      openSession(false, oldPin);
    }

    try {
      try {
        session.setPIN(oldPin, newPin);
      } catch (CapiPKCS11Exception e) {
        logger.debug(e.getMessage() + " code: " + e.getErrorCode());

        throw Pkcs11ExceptionUtils.toCapiException(e);
      } catch (Exception e) {
        logger.debug(e.getMessage());

        throw new CapiException("Internal error", 10040);
      }
    } finally {
      if (temporarySession) {
        closeSession();
      }
    }
  }

  /**
   * Cambio PUK
   *
   * @param oldPuk Vecchio PUK
   * @param newPuk Nuovo PUK
   * @throws CapiException Errore API di protezione
   */
  public void changePUK(String oldPuk, String newPuk) throws CapiException {
    if (!isTokenInserted()) {
      throw new CapiException("Token not inserted", 10011);
    }

    // if an admin session is already open don't close and reopen
    boolean temporarySession = !isSessionOpen() || (isSessionOpen() && loggedIn);

    if (temporarySession) {
      if (isSessionOpen()) {
        closeSession();
      }

      openSession(true, oldPuk);
    }

    try {
      try {
        session.setPIN(oldPuk, newPuk);
      } catch (CapiPKCS11Exception e) {
        logger.debug(e.getMessage() + " code: " + e.getErrorCode());

        throw Pkcs11ExceptionUtils.toCapiException(e);
      } catch (Exception e) {
        logger.debug(e.getMessage());
        throw new CapiException("Internal error", 10040);
      }
    } finally {
      if (temporarySession) {
        closeSession();
      }
    }
  }

  /**
   * Sblocco PIN
   *
   * @param puk Codice PUK
   * @param newPin Nuovo PIN
   * @throws CapiException Errore API di protezione
   */
  public void unblockPIN(String puk, String newPin) throws CapiException {
    //
    // if token is not inserted give up
    //
    if (!isTokenInserted()) {
      throw new CapiException("Token not inserted", 10011);
    }

    //
    // close current session
    //
    if (isSessionOpen()) {
      closeSession();
    }

    //
    // Ellips *UNBLOCK* method
    //
    if ((flags & 0x40) != 0) {
      //
      // Ellips particular unblocking method for hidden puk
      //
      final byte[] pukHex = Hex.encode(puk.getBytes());
      openSessionEllips(puk);

      try {
        logger.debug("setPIN ... ");
        session.setPINellips(pukHex, pukHex);

        try {
          session.logout();
          this.loggedIn = false;
        } catch (Exception ee) {
          // ignored
        }
      } catch (CapiPKCS11Exception e) {
        logger.debug(e.getMessage() + " code: " + e.getErrorCode());

        throw Pkcs11ExceptionUtils.toCapiException(e);
      } catch (Exception e) {
        logger.debug(e.getMessage());

        throw new CapiException("Internal error", 10040);
      }

      logger.debug("unblocking to default Ellips PIN done");

      changePIN("12345", newPin);
      logger.debug("unblocking PIN done");

      // and now close session
      closeSession();
      return;
    }

    //
    // standard PKCS#11 unblock PIN
    //
    openSession(true, puk);

    logger.debug("unblocking PIN ... ");

    try {
      session.initPIN(newPin);
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage() + " code: " + e.getErrorCode());

      // 160 (CKR_PIN_INCORRECT) from InitPIN is reported as 2011, "PIN not blocked or operation
      // invalid", instead of as a wrong-PIN error.
      if (e.getErrorCode() == Pkcs11ExceptionUtils.PIN_INCORRECT || "CKR_PIN_INCORRECT".equals(e.getMessage())) {
        throw new CapiException("PIN not blocked or operation invalid", 2011);
      }

      throw Pkcs11ExceptionUtils.toCapiException(e);
    } catch (Exception e) {
      logger.debug(e.getMessage());
      throw new CapiException("Internal error", 10040);
    }

    logger.debug("unblocking PIN done");

    //
    // and now close session
    //
    closeSession();
  }

  /**
   * Apre una sessione con la smartcard.
   *
   * @param isAdmin True serve l'accesso in amministrazione
   * @param pin Codice PIN
   * @param slotNumber Numero di slot. Valori possibili: -1 per prima smartcard
   * @throws CapiException Errore API di protezione
   */
  public void openSession(boolean isAdmin, String pin, int slotNumber) throws CapiException {

    //
    // reload token if necessary
    //
    try {
      // A different slot number forces a new slot lookup. Passing -1 selects the first slot that
      // has a token.
      if (slotId != slotNumber) {
        slotId = slotNumber;
        findTokenSlot();
      }

      logger.debug("before openSession");
      if (session != null) {
        session.close();
      }
      // CKF_SERIAL_SESSION | CKF_RW_SESSION
      session = slot.openSession(6L, null, null);
      applyTokenParams((NativePKCS11Session) session);
      logger.debug(session.getInfo().toString());

      logger.debug("before login");

      // Option bit 0x20 skips login entirely, and the session stays public.
      if ((flags & 0x20) == 0) {
        session.login(isAdmin, pin);
        this.loggedIn = !isAdmin;
      }

      logger.debug(session.getInfo().toString());

      logger.debug("after openSession loading objects");

      // Objects are loaded only for user sessions. After an admin login the objects table stays
      // null, and the object methods fail with 10013.
      if (!isAdmin) {
        loadObjects();
      }

      logger.debug("after openSession loaded objects");
    } catch (CapiPKCS11Exception e) {
      try {
        session.close();
      } catch (Exception ee) {
        // ignored
      }
      session = null;
      logger.debug(e.getMessage() + " code: " + e.getErrorCode());

      throw Pkcs11ExceptionUtils.toCapiException(e, isAdmin);
    }
  }

  /**
   * Apre una sessione con la smartcard.
   *
   * @param isAdmin True serve l'accesso in amministrazione
   * @param pin Codice PIN
   * @throws CapiException Errore API di protezione
   */
  @Override
  public void openSession(boolean isAdmin, String pin) throws CapiException {
    if (!isTokenInserted()) {
      throw new CapiException("Token not inserted", 10011);
    }

    try {
      logger.debug("before closeAllSessions");
      if (session != null) {
        session.close();
      }

      logger.debug("before openSession");
      session = slot.openSession(6L, null, null);

      applyTokenParams((NativePKCS11Session) session);

      logger.debug(session.getInfo().toString());

      logger.debug("before login");

      if ((flags & 0x20) == 0) {
        session.login(isAdmin, pin);
        // loggedIn is true only for a user login. changePIN and changePUK rely on this to decide
        // whether the open session can be reused.
        this.loggedIn = !isAdmin;
      }

      logger.debug(session.getInfo().toString());

      logger.debug("after openSession loading objects");

      if (!isAdmin) {
        loadObjects();
      }

      logger.debug("after openSession loaded objects");
    } catch (CapiPKCS11Exception e) {
      try {
        session.close();
      } catch (Exception ee) {
        // ignored
      }
      session = null;
      logger.debug(e.getMessage() + " code: " + e.getErrorCode());

      throw Pkcs11ExceptionUtils.toCapiException(e, isAdmin);
    }
  }

  /**
   * Apre una sessione pubblica (senza login) e carica gli oggetti presenti.
   *
   * @throws CapiException Errore API di protezione
   */
  public void openPublicSession() throws CapiException {
    if (!isTokenInserted()) {
      throw new CapiException("Token not inserted", 10011);
    }
    final boolean isAdmin = false;

    logger.debug("openPublicSession loading public objects");
    try {
      logger.debug("before closeAllSessions");

      if (session != null) {
        session.close();
      }

      logger.debug("before openSession");
      session = slot.openSession(6L, null, null);

      applyTokenParams((NativePKCS11Session) session);

      logger.debug(session.getInfo().toString());

      loadObjects();
    } catch (CapiPKCS11Exception e) {
      session = null;
      logger.debug(e.getMessage() + " code: " + e.getErrorCode());

      throw Pkcs11ExceptionUtils.toCapiException(e, isAdmin);
    }
  }

  /**
   * Apre una sessione con la smartcard tramite percorso di autenticazione protetto.
   *
   * @param isAdmin True serve l'accesso in amministrazione
   * @throws CapiException Errore API di protezione
   */
  public void openSessionAuthPath(boolean isAdmin) throws CapiException {
    if (!isTokenInserted()) {
      throw new CapiException("Token not inserted", 10011);
    }

    try {
      // get token features
      long tokenFlags;

      if ((flags & 0x80) != 0) {
        PKCS11TokenInfo tokenInfo = getTokenInfoCached();
        logger.debug("get info from token");

        tokenFlags = tokenInfo.flags();
        logger.debug(new StringBuilder("Flags: ").append(tokenInfo.flagsToString(" | ")).toString());
      } else {
        tokenFlags = slot.getTokenInfo().flags();
        logger.debug(new StringBuilder("Flags: ").append(slot.getTokenInfo().flagsToString(" | ")).toString());
      }

      // check if token supports protected auth path feature (CKF_PROTECTED_AUTHENTICATION_PATH)
      if ((tokenFlags & PKCS11Constants.CKF_PROTECTED_AUTHENTICATION_PATH) == 0L) {
        throw new CapiPKCS11Exception(Pkcs11ExceptionUtils.FUNCTION_NOT_SUPPORTED);
      }

      logger.debug("before closeAllSessions");

      if (session != null) {
        session.close();
      }

      session = slot.openSession(6L, null, null);

      applyTokenParams((NativePKCS11Session) session);

      logger.debug("before login");

      session.loginAuthPath(isAdmin);

      if (!isAdmin) {
        logger.debug(session.getInfo().toString());

        logger.debug("after openSession loading objects");

        loadObjects();

        logger.debug("after openSession loaded objects");
      }
    } catch (CapiPKCS11Exception e) {
      session = null;
      logger.debug(e.getMessage() + " code: " + e.getErrorCode());

      throw Pkcs11ExceptionUtils.toCapiException(e, isAdmin);
    }
  }

  /**
   * Chiude la sessione
   *
   * @throws CapiException Errore API di protezione
   */
  @Override
  public void closeSession() throws CapiException {
    // Logout and close errors are ignored so that the references are always cleared. Setting
    // objects to null is what makes the later object methods report "Session not opened".
    try {
      session.logout();
      this.loggedIn = false;
    } catch (Exception ee) {
      // ignored
    }
    try {
      session.close();
    } catch (Exception ee) {
      // ignored
    }

    session = null;
    objects = null;
  }

  /**
   * Controlla se una sessione e' aperta
   *
   * @return boolean Se e' valorizzato la sessione e' aperta
   * @throws CapiException Errore API di protezione
   */
  public boolean isSessionOpen() throws CapiException {
    logger.debug("isSessionOpen ?");

    if (session == null) {
      return false;
    }

    // an invalid session throws on the first read of its info
    long sessionState;

    try {
      logger.debug("isSessionOpen: session.getInfo().state() ? ");
      // The session state is read from the token. Any failure, such as an invalid handle after the
      // card was removed, counts as not open.
      sessionState = session.getInfo().state();

      logger.debug(new StringBuilder("isSessionOpen: session.getInfo().state() = ").append(sessionState).toString());

      // CKS_RW_PUBLIC_SESSION is accepted for sessions without login
      if ((flags & 0x20) != 0) {
        if (sessionState == PKCS11Constants.CKS_RW_PUBLIC_SESSION) {
          return true;
        }
      }
    } catch (Exception e) {
      logger.debug(e.getMessage());
      return false;
    }

    if (sessionState == PKCS11Constants.CKS_RW_USER_FUNCTIONS) {
      return true;
    }

    if (sessionState == PKCS11Constants.CKS_RW_PUBLIC_SESSION) {
      return true;
    }

    return false;
  }

  /**
   * Elenca il contenuto
   *
   * @param path Filtro sul nome (null per tutti)
   * @param objectType Tipo di oggetti
   * @return Array elenco oggetti
   * @throws CapiException Errore API di protezione
   */
  public String[] listObjects(String path, byte objectType) throws CapiException {
    if (objects == null) {
      throw new CapiException("Session not opened", 10013);
    }

    try {
      String[] allMatches = new String[objects.size()];
      byte aType;
      int matchCount = 0;

      // The array is sized for every object, then the matching names are copied into an exact-size
      // array. An empty table returns a zero-length array.
      if (objects.isEmpty()) {
        return allMatches;
      }

      for (String aName : objects.keySet()) {
        aType = getObjectType(aName);

        // objectType is a bit mask tested against each entry's class byte. path is matched as a
        // substring of the alias, and null matches every alias.
        if (((aType & objectType) != 0) && (path == null || aName.contains(path))) {
          allMatches[matchCount++] = aName;
        }
      }

      if (matchCount == 0) {
        return new String[0];
      }

      String[] matches = new String[matchCount];

      for (int i = 0; i < matchCount; i++) {
        matches[i] = allMatches[i];
      }

      return matches;
    } catch (Exception e) {
      logger.debug(e.getMessage());
      throw new CapiException(new StringBuilder("Internal error: ").append(e.getMessage()).toString(), 10040);
    }
  }

  /**
   * Determina il tipo di oggetto
   *
   * @param objectName Nome oggetto da controllare
   * @return Tipo di oggetto
   * @throws CapiException Errore API di protezione
   */
  public byte getObjectType(String objectName) throws CapiException {
    if (objects == null) {
      throw new CapiException("Session not opened", 10013);
    }

    try {
      Pkcs11KeyEntry entry;

      if ((entry = objects.get(objectName)) == null) {
        throw new CapiException("Object not found", 10023);
      }

      return entry.getObjectClass();
    } catch (CapiException e) {
      logger.debug(e.getMessage());
      throw e;
    } catch (Exception e) {
      logger.debug(e.getMessage());
      throw new CapiException("Object not found", 10023);
    }
  }

  /**
   * Legge l'id associato ad un oggetto.
   *
   * @param objectName Nome oggetto
   * @return {@inheritDoc }
   * @throws it.sellatec.ellips.capi.core.CapiException
   */
  public String getObjectID(String objectName) throws CapiException {
    if (objects == null) {
      throw new CapiException("Session not opened", 10013);
    }

    try {
      Pkcs11KeyEntry entry;

      if ((entry = objects.get(objectName)) == null) {
        throw new CapiException("Object not found", 10023);
      }

      return entry.getKeyId();
    } catch (CapiException e) {
      logger.debug(e.getMessage());
      throw e;
    } catch (Exception e) {
      logger.debug(e.getMessage());
      throw new CapiException("Object not found", 10023);
    }
  }

  /**
   * Cancella un oggetto
   *
   * @param objectName Nome oggetto
   * @throws CapiException Errore API di protezione
   */
  public void deleteObject(String objectName) throws CapiException {
    deleteExisting(objectName, 1);
  }

  /**
   * Rinomina un oggetto
   *
   * @param srcName Nome origine
   * @param targetName Nome destinazione
   * @param checkAlreadyExistent Controlla che l'oggetto esista o meno
   * @throws CapiException Errore API di protezione
   */
  public void renameObject(String srcName, String targetName, int checkAlreadyExistent) throws CapiException {
    if (objects == null) {
      throw new CapiException("Session not opened", 10013);
    }

    try {
      Pkcs11KeyEntry entry;

      if ((entry = objects.get(srcName)) == null) {
        throw new CapiException("Object not found", 10023);
      }

      // cleanup if pre-existent
      deleteExisting(targetName, checkAlreadyExistent);

      // rename all components
      Object[] components = entry.getAllObjects();

      for (int i = 0; i < components.length; i++) {
        try {
          PKCS11Object component = (PKCS11Object) components[i];

          logger.debug(new StringBuilder("renaming ").append(targetName).toString());
          component.setAttributeValue(PKCS11Constants.CKA_LABEL, targetName);
          logger.debug(new StringBuilder("renamed  ").append(targetName).toString());

        } catch (CapiPKCS11Exception e) {
          logger.debug(e.getMessage());
          throw Pkcs11ExceptionUtils.toCapiException(e);
        } catch (Exception e) {
          logger.debug(e.getMessage());
          throw new CapiException("Internal error", 1003);
        }
      }

      // change in table
      entry.setLabel(targetName);
      objects.remove(srcName);
      storeObject(targetName, entry);
    } catch (CapiException e) {
      logger.debug(e.getMessage());
      throw e;
    } catch (Exception e) {
      logger.debug(e.getMessage());
      throw new CapiException("Internal error", 10040);
    }
  }

  /**
   * Determina la dimensione di un oggetto
   *
   * @param objectName Nome oggetto
   * @return Dimensione dell'oggetto
   * @throws CapiException Errore API di protezione
   */
  @SuppressWarnings({"IC_INIT_TO_SELF", "UwF_UNWRITTEN_FIELD"})
  public int getObjectSize(String objectName) throws CapiException {
    if (objects == null) {
      throw new CapiException("Session not opened", 10013);
    }

    if (objects.containsKey(objectName)) {
      try {
        // get the complex component of the object
        Pkcs11KeyEntry entry = objects.get(objectName);

        // get all the PKCS11 sub-object of the component
        Object[] components = entry.getAllObjects();
        int globalSum = 0;

        for (int i = 0; i < components.length; i++) {
          globalSum += ((PKCS11Object) components[i]).size();
        }

        // A negative total, which an unknown size from the token can produce, is reported as -1.
        if (globalSum < 0) {
          globalSum = -1;
        }

        return globalSum;
      } catch (CapiPKCS11Exception e) {
        logger.debug(e.getMessage());

        // size not available
        if (e.getErrorCode() == 84 // no support
          || "CKR_FUNCTION_NOT_SUPPORTED"
          .equals(e.getMessage())) {
          return -1;
        }

        if (e.getErrorCode() == 368 // access denied
          || "CKR_INFORMATION_SENSITIVE"
            .equals(e.getMessage())) {
          return -1;
        }

        if (e.getErrorCode() == 130 // invalid handle
          || "CKR_OBJECT_HANDLE_INVALID"
            .equals(e.getMessage())) {
          if (libName.startsWith("etpk")) {
            logger.debug("object handle invalid for etoken");
            return -1;
          }
        }

        throw Pkcs11ExceptionUtils.toCapiException(e);
      } catch (Exception e) {
        logger.debug(e.getMessage());
        throw new CapiException("Internal error", 10040);
      }
    }

    throw new CapiException("Object not found", 10023);
  }

  /**
   * Controlla l'uso della chiave. Valori possibili: - 1 firma; - 2 cifratura;
   * - 3 firma e cifratura;
   *
   * @param certAlias Alias di certificato
   * @param checkOID True per controllare anche il key usage del certificato
   * @return {@inheritDoc }
   * @throws CapiException Errore API di protezione
   */
  public int getKeyUsage(String certAlias, boolean checkOID) throws CapiException {
    logger.debug(new StringBuilder("getting key usage alias=").append(certAlias).toString());

    PKCS11Object pk;
    boolean sign, decrypt;

    if ((pk = findObjectByType(certAlias, 3)) == null) {
      throw new CapiException("Object not found", 10021);
    }

    try {
      // get key sign ability (CKA_SIGN)
      logger.debug("getting BOOL attribute SIGN ");
      sign = pk.getBoolAttributeValue(PKCS11Constants.CKA_SIGN);
      logger.debug("get BOOL attribute SIGN ");

      // get key decrypt ability (CKA_DECRYPT)
      decrypt = pk.getBoolAttributeValue(PKCS11Constants.CKA_DECRYPT);
      logger.debug("get BOOL attribute DECRYPT ");

      // true---true 	= 3
      // true---false	= 1
      // false--true	= 2
      // false--false	= 3
      if (sign && !decrypt) {
        return 1;
      }
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage());
      throw Pkcs11ExceptionUtils.toCapiException(e);
    }

    // Sign-only keys return 1 and decrypt-only keys return 2. Every other combination falls
    // through to the certificate check or returns 3.
    if (!sign && decrypt) {
      return 2;
    }

    // no matter for other case
    if (!checkOID) {
      return 3;
    }

    // look at Certificate keyusage bitmap
    boolean csign;
    boolean cdecrypt;
    try {
      // get certificate
      String certB64 = getCert(certAlias);
      Certificate certx = new Certificate(Util.getBytes(certB64));

      // Only the low 8 bits of the key usage bitmask are kept.
      byte ku = (byte) (certx.getKeyUsageBits() % 256);

      // look for SIGN key usage flag
      csign = (ku & 0x63) > 0;

      // look for DECRYPT key usage flag
      cdecrypt = (ku & 0x0C) > 0;

      if (csign && !cdecrypt) {
        return 1;
      }
    } catch (Exception e) {
      logger.debug(e.getMessage());
      logger.debug("exception ignored");
      return 3;
    }

    if (!csign && cdecrypt) {
      return 2;
    }

    return 3;
  }

  /**
   * Legge il contenuto binario di un oggetto
   *
   * @param objectName Nome oggetto
   * @return Contenuto binario
   * @throws CapiException Errore API di protezione
   */
  public byte[] getData(String objectName) throws CapiException {
    PKCS11Object pk;

    if ((pk = findObjectByType(objectName, 0)) == null) {
      throw new CapiException("Object not found", 10020);
    }

    try {
      logger.debug("getting DATA attribute value");
      byte[] result;

      result = pk.getByteArrayAttributeValue(PKCS11Constants.CKA_VALUE);

      logger.debug("get DATA attribute value");
      return result;
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage());
      throw Pkcs11ExceptionUtils.toCapiException(e);
    }
  }

  /**
   * Imposta il contenuto binario di un oggetto
   *
   * @param objectName Nome oggetto
   * @param objectValue Nuovo contenuto
   * @param checkAlreadyExistent Controlla che l'oggetto esista o meno
   * @throws CapiException Errore API di protezione
   */
  public void setData(String objectName, byte[] objectValue, int checkAlreadyExistent) throws CapiException {
    try {
      // cleanup if already exists
      deleteExisting(objectName, checkAlreadyExistent);

      // now create PKCS#11 version with attributes
      long attrType[] = {
        PKCS11Constants.CKA_CLASS,
        PKCS11Constants.CKA_TOKEN,
        PKCS11Constants.CKA_PRIVATE,
        PKCS11Constants.CKA_APPLICATION,
        PKCS11Constants.CKA_LABEL,
        PKCS11Constants.CKA_VALUE
      };

      Object attrValue[] = {
        PKCS11Object.DATA,
        Boolean.TRUE,
        Boolean.TRUE,
        "Ellips",
        objectName,
        objectValue
      };

      logger.debug("creating DATA object");
      PKCS11Object pk = session.createObject(attrType, attrValue);

      logger.debug("created  DATA object");

      // get human alias and add to tables
      addObject(pk, objectName, 0, null);
    } catch (CapiException e) {
      logger.debug(e.getMessage());
      throw e;
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage());
      throw Pkcs11ExceptionUtils.toCapiException(e);
    }
  }

  /**
   * Legge un certificato in formato Base64
   *
   * @param certAlias Alias del certificato
   * @return Stringa in formato base64
   * @throws CapiException Errore API di protezione
   */
  public String getCert(String certAlias) throws CapiException {
    PKCS11Object pk;
    byte[] result;

    // find the correct certificate
    if ((pk = findObjectByType(certAlias, 1)) == null) {
      throw new CapiException("Object not found", 10022);
    }
    try {
      logger.debug(new StringBuilder("getting Cert alias=").append(certAlias).toString());
      if ((flags & 0x80) != 0) {

        // use the cached base64 certificate if present
        if (objects == null) {
          throw new CapiException("Session not opened", 10013);
        }

        Pkcs11KeyEntry entry;
        String base64Cert;

        if (objects.containsKey(certAlias)) {
          entry = objects.get(certAlias);
          base64Cert = entry.getBase64Cert();
        } else {
          base64Cert = null;
        }
        if (base64Cert == null) {
          result = pk.getByteArrayAttributeValue(PKCS11Constants.CKA_VALUE);

          logger.debug(new StringBuilder("getCert Attribute alias=").append(certAlias).toString());
          if (result != null) {
            String b64 = Util.base64EncodeStr(result);

            // attach base64 version of cert to object if possible
            attachCertificate(certAlias, b64);

            logger.debug(new StringBuilder("getCert alias=").append(certAlias).toString());

            return b64;
          } else {
            logger.debug(new StringBuilder("getCert null alias=").append(certAlias).toString());
            return null;
          }
        }

        // A cached certificate is returned only if the certificate object's CKA_LABEL still equals
        // the alias. With a "___n" suffixed alias the labels differ, and the call fails with
        // 10023.
        if (!certAlias.equals(pk.getStringAttributeValue(PKCS11Constants.CKA_LABEL))) {
          throw new CapiException("alias not found", 10023);
        }

        logger.debug(new StringBuilder("getCert b64 alias=").append(certAlias).toString());
        return base64Cert;
      } else {
        result = pk.getByteArrayAttributeValue(PKCS11Constants.CKA_VALUE);
        logger.debug(new StringBuilder("getCert alias=").append(certAlias).toString());

        if (result == null) {
          return null;
        }

        return Util.base64EncodeStr(result);
      }
    } catch (CapiException e) {
      logger.debug(e.getMessage());
      throw e;
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage());
      throw Pkcs11ExceptionUtils.toCapiException(e);
    } catch (Exception e) {
      logger.debug(e.getMessage());
      throw new CapiException("Internal error", 1003);
    }
  }

  /**
   * Installa il certificato e restituisce l'alias con cui e' stato installato
   *
   * @param certx Certificato da installare
   * @return String Alias del certificato
   * @throws CapiException Errore API di protezione
   */
  public String installCertificate(Certificate certx) throws CapiException {
    PublicKey pk, pubKey = null;
    String pubKeyNickName = null;

    // try to select public key
    logger.debug("installCertificate find alias ...");

    for (String aNickName : objects.keySet()) {
      // skip certificates
      if ((getObjectType(aNickName) & 0xc) <= 0) {
        continue;
      }

      pk = getPublicKey(aNickName);

      if (certx.getPublicKey().equals(pk)
        && checkKeyUsage(getKeyUsage(aNickName, true), certx.getKeyUsageBits())) {
        pubKey = pk;
        pubKeyNickName = aNickName;
        break;
      }
    }

    if (pubKey == null) {
      throw new CapiException("Public key not corresponding", 10033);
    }

    logger.debug("Public key Found {}", pubKeyNickName);

    byte[] ckaId;
    PKCS11Object prvKey;
    try {
      prvKey = findObjectByType(pubKeyNickName, 3);
      logger.debug("instCert getting prvkey ID");
      ckaId = prvKey.getByteArrayAttributeValue(PKCS11Constants.CKA_ID);
      logger.debug("instCert get prvkey ID");
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage());
      throw Pkcs11ExceptionUtils.toCapiException(e);
    }

    // Mode 9 replaces only an existing certificate, and the private key's CKA_ID is reused so the
    // certificate groups with the key on the next load.
    setCert(pubKeyNickName, certx, 9, ckaId, false);

    return pubKeyNickName;
  }

  /**
   * Imposta il certificato
   *
   * @param objectName Nome del certificato
   * @param objectValue Certificato in formato binario
   * @param checkAlreadyExistent Controlla che l'oggetto esista o meno
   * @param isPrivate Valore di CKA_PRIVATE
   * @throws CapiException Errore API di protezione
   */
  public void setCert(String objectName, byte[] objectValue, int checkAlreadyExistent, boolean isPrivate) throws CapiException {
    Certificate certx = new Certificate(objectValue);

    // The ID is derived from the hash of the RSA modulus, the same rule genKeyPair uses. This
    // works only for RSA certificates, because of the cast.
    setCert(objectName, certx, checkAlreadyExistent,
      generateUniqueId(hash(((RSAKey) certx.getPublicKey()).getModulus().toByteArray())), isPrivate);
  }

  /**
   * Imposta un certificato
   *
   * @param objectName Nome del certificato
   * @param certx Certificato
   * @param checkAlreadyExistent Controlla che l'oggetto esista o meno
   * @param keyId ID del certificato
   * @param isPrivate Valore di CKA_PRIVATE
   * @throws CapiException Errore API di protezione
   */
  public void setCert(String objectName, Certificate certx, int checkAlreadyExistent, byte[] keyId, boolean isPrivate) throws CapiException {
    logger.debug(new StringBuilder("setCert alias=").append(objectName).toString());
    logger.debug(new StringBuilder("setCert ckapriv=").append(isPrivate).toString());
    try {
      // cleanup if already exists
      deleteExisting(objectName, checkAlreadyExistent);

      // now create PKCS#11 version with attributes
      ArrayList<Long> attrTypeList = new ArrayList<>();

      attrTypeList.add(PKCS11Constants.CKA_CLASS);
      attrTypeList.add(PKCS11Constants.CKA_TOKEN);
      attrTypeList.add(PKCS11Constants.CKA_CERTIFICATE_TYPE);
      attrTypeList.add(PKCS11Constants.CKA_PRIVATE);
      attrTypeList.add(PKCS11Constants.CKA_ID);
      attrTypeList.add(PKCS11Constants.CKA_LABEL);
      attrTypeList.add(PKCS11Constants.CKA_SUBJECT);
      attrTypeList.add(PKCS11Constants.CKA_ISSUER);
      attrTypeList.add(PKCS11Constants.CKA_SERIAL_NUMBER);
      attrTypeList.add(PKCS11Constants.CKA_VALUE);

      if (lockGeneratedTokenObject) {
        attrTypeList.add(PKCS11Constants.CKA_DESTROYABLE);
      }
      long[] attrType = Util.longArrayFromList(attrTypeList);

      ArrayList<Object> attrValueList = new ArrayList<>();

      attrValueList.add(PKCS11Object.CERTIFICATE);
      attrValueList.add(Boolean.TRUE);
      attrValueList.add(PKCS11Object.X_509);
      attrValueList.add(isPrivate ? Boolean.TRUE : Boolean.FALSE);
      attrValueList.add(keyId);
      // The label is passed as a char array, unlike setData, which passes a String.
      attrValueList.add(objectName.toCharArray());
      attrValueList.add(certx.getSubjectName().getEncoded());
      attrValueList.add(certx.getIssuerName().getEncoded());
      attrValueList.add(certx.getInternalCert().getSerialNumber().toByteArray());
      attrValueList.add(Util.base64DecodeStr(certx.getEncoded()));
      if (lockGeneratedTokenObject) {
        attrValueList.add(Boolean.FALSE);
      }

      Object[] attrValue = attrValueList.toArray(new Object[attrValueList.size()]);

      logger.debug("creating cert object");
      PKCS11Object pk = session.createObject(attrType, attrValue);
      logger.debug("set cert object");

      // get human alias and add to tables
      String alias = addObject(pk, objectName, 1, keyId);
      logger.debug("setCert addobj done");

      // With caching on, the certificate is stored against the alias returned by storeObject,
      // which may differ from objectName.
      if ((flags & 0x80) != 0) {
        // precache base64 certificate -- alias is the one selected by store
        attachCertificate(alias, certx.getEncoded());
      }
    } catch (CapiException e) {
      logger.debug(e.getMessage(), e);
      throw e;
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage());
      throw Pkcs11ExceptionUtils.toCapiException(e);
    }
  }

  /**
   * Cambia CKA_ID e label del certificato con la label indicata.
   *
   * @param objectName Label attuale
   * @param newObjectName Nuova label
   * @param keyId Nuovo ID
   */
  public void setCkaId(String objectName, String newObjectName, byte[] keyId) throws CapiException {
    PKCS11Object pk = null;
    boolean found = false;

    try {
      session.findObjectsInit(new long[0], new Object[0]);
      PKCS11Object[] pobjs = session.findObject();

      for (PKCS11Object pobj : pobjs) {
        int cls = pobj.getIntAttributeValue(PKCS11Constants.CKA_CLASS);
        String alias = pobj.getStringAttributeValue(PKCS11Constants.CKA_LABEL);

        // The private and public key branches only change a local variable. Only the certificate
        // with a matching label is modified.
        if (cls == PKCS11Object.PRIVATE_KEY.longValue()) {
          if (alias.equals(objectName)) {
            alias = newObjectName;
          }
        }

        if (cls == PKCS11Object.PUBLIC_KEY.longValue()) {
          if (alias.equals(objectName)) {
            alias = newObjectName;
          }
        }

        if (cls == PKCS11Object.CERTIFICATE.longValue()) {
          if (alias.equals(objectName)) {
            pk = pobj;
            found = true;
            logger.debug(new StringBuilder("trovato certificato ").append(objectName).toString());
          }
        }
      }

      session.findObjectsFinal();
      logger.debug("OBJECT LIST END\n");

      if (!found || pk == null) {
        logger.debug(new StringBuilder("Non trovato certificato ").append(objectName).toString());
        return;
      }

      // CKA_ID is written before CKA_LABEL. If the second write fails, the certificate keeps its
      // old label but has the new ID.
      pk.setAttributeValue(PKCS11Constants.CKA_ID, keyId);
      pk.setAttributeValue(PKCS11Constants.CKA_LABEL, newObjectName);
      logger.debug("ckaId e label changed.");
    } catch (Exception e) {
      e.printStackTrace();
      logger.debug(new StringBuilder(" --> change ID and/or label ").append(objectName).append(" non performed: ")
        .append(e.getMessage()).toString());
      throw new CapiException("Internal error", 10040, e);
    }
  }

  /**
   * Controlla se e' consentita l'importazione
   *
   * @return boolean Se e' valorizzato e' consentita l'importazione
   */
  public boolean canImport() {
    if ((flags & 1) > 0) {
      return false;
    }
    return true;
  }

  /**
   * Controlla se e' consentita l'esportazione
   *
   * @param objectName Nome oggetto
   * @return boolean Se e' valorizzato e' consentita l'esportazione
   */
  public boolean canExport(String objectName) {
    logger.debug(new StringBuilder("canExport: alias=").append(objectName).toString());

    // Option bit 0x02 blocks all exports. A null name means the general capability, and a named
    // key is exportable only if it is not sensitive.
    if ((flags & 2) > 0) {
      return false;
    }
    logger.debug(new StringBuilder("canExport: alias null=").append(objectName).toString());

    if (objectName == null) {
      return true;
    }
    logger.debug(new StringBuilder("canExport: findObj =").append(objectName).toString());

    try {
      PKCS11Object pk;

      if ((pk = findObjectByType(objectName, 3)) == null) {
        return false;
      }

      logger.debug("canExport: getbool ");

      boolean sens = pk.getBoolAttributeValue(PKCS11Constants.CKA_SENSITIVE);
      logger.debug(new StringBuilder("canExport: sensitive= ").append(sens).toString());

      if (sens) {
        return false;
      }
      logger.debug("canExport: return true ");
      return true;
    } catch (Exception e) {
      logger.debug(e.getMessage());
      return false;
    }
  }

  /**
   * Determina se si puo' effettuare lo sblocco del PIN. Valori possibili:
   * 0 nessun supporto allo sblocco; 1 sblocco diretto; 2 sblocco tramite PUK.
   *
   * @return int Metodo di sblocco
   */
  public int canUnblock() {
    // Option bit 0x08 takes precedence over 0x10.
    if ((flags & 8) > 0) {
      return 0;
    }

    if ((flags & 0x10) > 0) {
      return 1;
    }

    // default pkcs11, passing from admin-session
    return 2;
  }

  /**
   * Genera una coppia di chiavi RSA
   *
   * @param objectName Nome dell'oggetto
   * @param usage Uso della chiave (1 firma, 2 cifratura, 3 entrambi)
   * @param bits Lunghezza della chiave in bit
   * @param checkAlreadyExistent Controlla che l'oggetto esista o meno
   * @throws CapiException Errore API di protezione
   */
  public void genKeyPair(String objectName, int usage, int bits, int checkAlreadyExistent) throws CapiException {
    genKeyPair(objectName, KeyAlgo.RSA, usage, bits, checkAlreadyExistent);
  }

  public void genKeyPair(String objectName, KeyAlgo algo, int usage, int bits, int checkAlreadyExistent) throws CapiException {
    // cleanup if already exists
    deleteExisting(objectName, checkAlreadyExistent);

    // usage 1 means sign only and usage 2 means decrypt only. Any other value enables both.
    boolean allow_sign = usage != 2;
    boolean allow_decrypt = usage != 1;

    try {
      if (usage == 3) {
        allow_sign = true;
        allow_decrypt = true;
      }

      // Keys that can decrypt are created non-sensitive, and sign-only keys are sensitive. Option
      // bit 0x04 forces every private key to be sensitive. With CKA_SENSITIVE set, expCred cannot
      // read the private exponent.
      Boolean ckaSensitive = allow_decrypt ? Boolean.FALSE : Boolean.TRUE;

      // flag 0x04 forces sensitive private keys
      if ((flags & 4) > 0) {
        ckaSensitive = Boolean.TRUE;
      }

      // Option bit 0x200 sets the static ckaPrivate field. The static field is shared by every
      // PKCS11Token instance and stays set until initializeLib resets it.
      if ((flags & 0x200) > 0) {
        ckaPrivate = true;
      }

      ArrayList<Long> pubAttrList = new ArrayList<>();

      ArrayList<Object> pubValueList = new ArrayList<>();

      ArrayList<Long> prvAttrList = new ArrayList<>();

      ArrayList<Object> prvValueList = new ArrayList<>();

      // attributes common to both algorithms
      pubAttrList.add(PKCS11Constants.CKA_TOKEN);
      pubAttrList.add(PKCS11Constants.CKA_MODULUS_BITS);
      pubAttrList.add(PKCS11Constants.CKA_WRAP);
      pubAttrList.add(PKCS11Constants.CKA_VERIFY);
      pubAttrList.add(PKCS11Constants.CKA_ENCRYPT);
      pubAttrList.add(PKCS11Constants.CKA_ID);
      pubAttrList.add(PKCS11Constants.CKA_LABEL);
      // CKA_DESTROYABLE is set to false only when lockGeneratedTokenObject is on. The attribute
      // and its value are appended to both lists together, so the type and value arrays stay
      // aligned position by position.
      if (lockGeneratedTokenObject) {
        pubAttrList.add(PKCS11Constants.CKA_DESTROYABLE);
      }

      pubValueList.add(Boolean.TRUE);
      pubValueList.add(bits);
      pubValueList.add(allow_decrypt ? Boolean.TRUE : Boolean.FALSE);
      pubValueList.add(allow_sign ? Boolean.TRUE : Boolean.FALSE);
      pubValueList.add(allow_decrypt ? Boolean.TRUE : Boolean.FALSE);
      pubValueList.add(Util.getBytes(objectName));
      pubValueList.add(objectName);
      if (lockGeneratedTokenObject) {
        pubValueList.add(Boolean.FALSE);
      }

      prvAttrList.add(PKCS11Constants.CKA_TOKEN);
      prvAttrList.add(PKCS11Constants.CKA_PRIVATE);
      prvAttrList.add(PKCS11Constants.CKA_SENSITIVE);
      prvAttrList.add(PKCS11Constants.CKA_UNWRAP);
      prvAttrList.add(PKCS11Constants.CKA_SIGN);
      prvAttrList.add(PKCS11Constants.CKA_DECRYPT);
      prvAttrList.add(PKCS11Constants.CKA_ID);
      prvAttrList.add(PKCS11Constants.CKA_LABEL);
      if (lockGeneratedTokenObject) {
        prvAttrList.add(PKCS11Constants.CKA_DESTROYABLE);
      }

      prvValueList.add(Boolean.TRUE);
      prvValueList.add(Boolean.TRUE);
      prvValueList.add(ckaSensitive);
      prvValueList.add(allow_decrypt ? Boolean.TRUE : Boolean.FALSE);
      prvValueList.add(allow_sign ? Boolean.TRUE : Boolean.FALSE);
      prvValueList.add(allow_decrypt ? Boolean.TRUE : Boolean.FALSE);
      prvValueList.add(Util.getBytes(objectName));
      prvValueList.add(objectName);
      if (lockGeneratedTokenObject) {
        prvValueList.add(Boolean.FALSE);
      }

      if (algo == KeyAlgo.RSA) {
        pubAttrList.add(PKCS11Constants.CKA_PRIVATE);
        pubAttrList.add(PKCS11Constants.CKA_VERIFY_RECOVER);
        pubAttrList.add(PKCS11Constants.CKA_PUBLIC_EXPONENT);

        pubValueList.add(ckaPrivate ? Boolean.TRUE : Boolean.FALSE);
        pubValueList.add(allow_sign ? Boolean.TRUE : Boolean.FALSE);
        // The public exponent is always 65537, encoded as the bytes 01 00 01. loadPublicKey
        // assumes this value when option bit 0x40 is set.
        pubValueList.add(new BigInteger("65537").toByteArray());

        prvAttrList.add(PKCS11Constants.CKA_SIGN_RECOVER);
        prvValueList.add(allow_sign ? Boolean.TRUE : Boolean.FALSE);

      } else {
        ASN1ObjectIdentifier curveOid;
        // For EC keys the bits value selects the named curve. Only 256, 384 and 521 are accepted,
        // and anything else fails with 10031 before any token call.
        if (bits == 521) {
          curveOid = SECObjectIdentifiers.secp521r1;
        } else if (bits == 384) {
          curveOid = SECObjectIdentifiers.secp384r1;
        } else if (bits == 256) {
          curveOid = SECObjectIdentifiers.secp256r1;
        } else {
          throw new CapiException("Unsupported Curve Bits", 10031);
        }

        pubAttrList.add(PKCS11Constants.CKA_EC_PARAMS);
        pubAttrList.add(PKCS11Constants.CKA_DERIVE);

        pubValueList.add(curveOid.getEncoded());
        pubValueList.add(Boolean.FALSE);

        prvAttrList.add(PKCS11Constants.CKA_EC_PARAMS);
        prvAttrList.add(PKCS11Constants.CKA_DERIVE);

        prvValueList.add(curveOid.getEncoded());
        prvValueList.add(Boolean.FALSE);

      }

      long attrPubType[] = Util.longArrayFromList(pubAttrList);
      Object attrPubValue[] = pubValueList.toArray(new Object[pubValueList.size()]);
      long attrPrivType[] = Util.longArrayFromList(prvAttrList);
      Object attrPrivValue[] = prvValueList.toArray(new Object[prvValueList.size()]);

      logger.debug("generating keypair");

      // RSA keys are regenerated (up to 5 attempts) until the modulus has the requested length
      int keyBits = 0;
      int attempts = 0;
      PKCS11Object[] retKeys;
      boolean retry;

      do {
        if (algo == KeyAlgo.RSA) {
          retKeys = session.generateKeyPair(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN, null,
            attrPubType, attrPubValue,
            attrPrivType, attrPrivValue);
          keyBits = retKeys[0].getBigIntegerAttributeValue(PKCS11Constants.CKA_MODULUS).bitLength();
          if (keyBits == bits) {
            retry = false;
            logger.debug(new StringBuilder("keypair length ok: ").append(keyBits).append(" bit").toString());
          } else {
            retry = true;
            logger.debug(new StringBuilder("keypair length ko: ").append(keyBits).append(" bit").toString());
            // The rejected pair is found by class, CKA_ID and CKA_LABEL. At this point the CKA_ID
            // is still the object name's bytes, because the hashed ID is only set after the loop.
            // Both halves must go, or the next attempt would leave duplicate objects with the same
            // label.
            destroyKeyObject(session, objectName, PKCS11Object.PRIVATE_KEY);
            logger.debug("private key deleted");
            destroyKeyObject(session, objectName, PKCS11Object.PUBLIC_KEY);
            logger.debug("public key deleted");
          }
          attempts++;
        } else {
          retKeys = session.generateKeyPair(PKCS11Constants.CKM_EC_KEY_PAIR_GEN, null,
            attrPubType, attrPubValue,
            attrPrivType, attrPrivValue);
          retry = false;
        }
      } while (retry && attempts < 5);

      // After 5 attempts the last generated pair has already been destroyed. Nothing is left on
      // the token, and the error reports the last bit length seen.
      if (retry) {
        throw new CapiException(new StringBuilder("keypair length error (").append(keyBits).append(" <> ").append(bits).append(")").toString(), 10031);
      }

      logger.debug("generated keypair");

      // retrieve modulus for make common ID
      byte[] keyId = null;
      try {
        BigInteger modulus = retKeys[0].getBigIntegerAttributeValue(PKCS11Constants.CKA_MODULUS);
        logger.debug("get modulus key pair");
        keyId = generateUniqueId(hash(modulus.toByteArray()));
        retKeys[0].setAttributeValue(PKCS11Constants.CKA_ID, keyId);
        retKeys[1].setAttributeValue(PKCS11Constants.CKA_ID, keyId);
        logger.debug("set ID key pair");

      } catch (Exception e) {
        logger.error(e.getMessage());
        logger.debug("Unable to change the ID - go on anyway");
      }

      // The public key is registered first, then the private key. The second call finds the entry
      // by ID and returns the alias already chosen, which may carry a "___n" suffix.
      addObject(retKeys[0], objectName, 2, keyId);
      String alias = addObject(retKeys[1], objectName, 3, keyId);

      if ((flags & 0x80) != 0) {
        // precache public key -- alias is the one selected by store
        attachPublicKey(alias, getPublicKey(alias));
      }
    } catch (CapiException e) {
      logger.debug(e.getMessage());
      throw e;
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage());
      throw Pkcs11ExceptionUtils.toCapiException(e);
    } catch (IOException ex) {
      throw new CapiException("Unable to generate Key", 1003, ex);
    }
  }

  private static void destroyKeyObject(PKCS11Session ksession, String objectName, Object keyClass) {
    // find key by class, id and label (no cache)
    try {
      long attrTypes[] = {PKCS11Constants.CKA_CLASS, PKCS11Constants.CKA_ID, PKCS11Constants.CKA_LABEL};
      Object attrValues[] = {keyClass, Util.getBytes(objectName), objectName};
      ksession.findObjectsInit(attrTypes, attrValues);
      PKCS11Object[] found = ksession.findObject();
      PKCS11Object keyObject = (found.length > 0)
        ? found[0]
        : null;
      // destroy key
      keyObject.destroy();
      ksession.findObjectsFinal();
    } catch (Exception ex) {
      logger.debug(ex.getMessage());
      ex.printStackTrace();
      return;
    }
  }

  /**
   * Importa una chiave privata
   *
   * @param objectName Nome dell'oggetto
   * @param prv Chiave privata
   * @param usage Uso della chiave (1 firma, 2 cifratura, 3 entrambi)
   * @param checkAlreadyExistent Controlla che l'oggetto esista o meno
   * @return Alias di aggancio
   * @throws CapiException Errore API di protezione
   */
  public String impCred(String objectName, PrivateKey prv, int usage, int checkAlreadyExistent) throws CapiException {
    if (!canImport()) {
      throw new CapiException("Cannot import", 11002);
    }
    logger.debug(new StringBuilder("impcred ").append(objectName).toString());

    // cleanup if already exists
    deleteExisting(objectName, checkAlreadyExistent);

    boolean allow_sign = usage != 2;
    boolean allow_decrypt = usage != 1;

    logger.debug(new StringBuilder("impcred sign ").append(allow_sign).append(" ciph ").append(allow_decrypt).toString());

    Boolean ckaSensitive = allow_decrypt ? Boolean.FALSE : Boolean.TRUE;

    if ((flags & 4) > 0) {
      ckaSensitive = Boolean.TRUE;
    }

    ArrayList<Long> prvAttrList = new ArrayList<>();
    ArrayList<Object> prvValueList = new ArrayList<>();

    byte[] ckaId = null;

    try {
      // RSA keys are imported with all CRT components. The cast needs an RSAPrivateCrtKey, and any
      // other RSA key ends in the generic import error.
      if (prv.getAlgorithm().equalsIgnoreCase("RSA")) {
        ckaId = generateUniqueId(hash(((RSAPrivateKey) prv).getModulus().toByteArray()));
        logger.debug("impcred getUniqueID ");

        prvAttrList.add(PKCS11Constants.CKA_CLASS);
        prvAttrList.add(PKCS11Constants.CKA_KEY_TYPE);
        prvAttrList.add(PKCS11Constants.CKA_TOKEN);
        prvAttrList.add(PKCS11Constants.CKA_PRIVATE);
        prvAttrList.add(PKCS11Constants.CKA_SENSITIVE);
        prvAttrList.add(PKCS11Constants.CKA_ID);
        prvAttrList.add(PKCS11Constants.CKA_LABEL);
        prvAttrList.add(PKCS11Constants.CKA_DECRYPT);
        prvAttrList.add(PKCS11Constants.CKA_SIGN);
        prvAttrList.add(PKCS11Constants.CKA_SIGN_RECOVER);
        prvAttrList.add(PKCS11Constants.CKA_UNWRAP);
        prvAttrList.add(PKCS11Constants.CKA_MODULUS);
        prvAttrList.add(PKCS11Constants.CKA_PUBLIC_EXPONENT);
        prvAttrList.add(PKCS11Constants.CKA_PRIVATE_EXPONENT);
        prvAttrList.add(PKCS11Constants.CKA_PRIME_1);
        prvAttrList.add(PKCS11Constants.CKA_PRIME_2);
        prvAttrList.add(PKCS11Constants.CKA_EXPONENT_1);
        prvAttrList.add(PKCS11Constants.CKA_EXPONENT_2);
        prvAttrList.add(PKCS11Constants.CKA_COEFFICIENT);

        prvValueList.add(PKCS11Object.PRIVATE_KEY);
        prvValueList.add(PKCS11Object.RSA);
        prvValueList.add(Boolean.TRUE);
        prvValueList.add(Boolean.TRUE);
        prvValueList.add(ckaSensitive);
        prvValueList.add(ckaId);
        prvValueList.add(objectName.toCharArray());
        prvValueList.add(allow_decrypt ? Boolean.TRUE : Boolean.FALSE);
        prvValueList.add(allow_sign ? Boolean.TRUE : Boolean.FALSE);
        prvValueList.add(allow_sign ? Boolean.TRUE : Boolean.FALSE);
        prvValueList.add(allow_decrypt ? Boolean.TRUE : Boolean.FALSE);
        prvValueList.add(((RSAPrivateCrtKey) prv).getModulus().toByteArray());
        prvValueList.add(((RSAPrivateCrtKey) prv).getPublicExponent().toByteArray());
        prvValueList.add(((RSAPrivateCrtKey) prv).getPrivateExponent().toByteArray());
        prvValueList.add(((RSAPrivateCrtKey) prv).getPrimeP().toByteArray());
        prvValueList.add(((RSAPrivateCrtKey) prv).getPrimeQ().toByteArray());
        prvValueList.add(((RSAPrivateCrtKey) prv).getPrimeExponentP().toByteArray());
        prvValueList.add(((RSAPrivateCrtKey) prv).getPrimeExponentQ().toByteArray());
        prvValueList.add(((RSAPrivateCrtKey) prv).getCrtCoefficient().toByteArray());
      } else {
        // For non-RSA keys the ID is the hash of the PKCS#8 encoding. The scalar is taken from the
        // second element of the inner key sequence, and the curve from the algorithm parameters.
        byte[] encoded = prv.getEncoded();
        ckaId = generateUniqueId(hash(encoded));
        prvAttrList.add(PKCS11Constants.CKA_ID);
        prvAttrList.add(PKCS11Constants.CKA_LABEL);

        prvAttrList.add(PKCS11Constants.CKA_CLASS);
        prvAttrList.add(PKCS11Constants.CKA_KEY_TYPE);
        prvAttrList.add(PKCS11Constants.CKA_TOKEN);
        prvAttrList.add(PKCS11Constants.CKA_PRIVATE);
        prvAttrList.add(PKCS11Constants.CKA_SENSITIVE);
        prvAttrList.add(PKCS11Constants.CKA_DECRYPT);
        prvAttrList.add(PKCS11Constants.CKA_SIGN);
        prvAttrList.add(PKCS11Constants.CKA_VALUE);
        prvAttrList.add(PKCS11Constants.CKA_EC_PARAMS);

        prvValueList.add(ckaId);
        prvValueList.add(objectName.toCharArray());
        prvValueList.add(PKCS11Object.PRIVATE_KEY);
        prvValueList.add(PKCS11Object.ECDSA);
        prvValueList.add(Boolean.TRUE);
        prvValueList.add(Boolean.TRUE);
        prvValueList.add(ckaSensitive);
        prvValueList.add(allow_decrypt ? Boolean.TRUE : Boolean.FALSE);
        prvValueList.add(allow_sign ? Boolean.TRUE : Boolean.FALSE);

        // Must be DER encoded ASN1 octet string
        ASN1Primitive asn1Prim = ASN1Primitive.fromByteArray(encoded);
        PrivateKeyInfo keyInfo = PrivateKeyInfo.getInstance(asn1Prim);

        ASN1Encodable keyData = keyInfo.parsePrivateKey();
        ASN1Primitive ecprim = keyData.toASN1Primitive();
        DLSequence ecASN = (DLSequence) ecprim;

        ASN1Encodable encodable = ecASN.getObjectAt(1);
        ASN1Primitive privKeyASN1 = encodable.toASN1Primitive();
        DEROctetString privKeyOctetStr = (DEROctetString) privKeyASN1;
        byte[] priv = privKeyOctetStr.getOctets();

        prvValueList.add(priv);

        ASN1Encodable params = keyInfo.getPrivateKeyAlgorithm().getParameters();
        ASN1Primitive paramsPrimitive = params.toASN1Primitive();
        byte[] oid = paramsPrimitive.getEncoded();
        prvValueList.add(oid);
      }
      if (this.lockGeneratedTokenObject) {
        prvAttrList.add(PKCS11Constants.CKA_DESTROYABLE);
        prvValueList.add(Boolean.FALSE);
      }

      logger.debug("impcred creating object");

      long attrPrivType[] = Util.longArrayFromList(prvAttrList);
      Object attrPrivValue[] = prvValueList.toArray(new Object[prvValueList.size()]);
      PKCS11Object privateKeyObject = session.createObject(attrPrivType, attrPrivValue);

      logger.debug("impcred created object");

      // set key type (private) and save it to table
      String alias = addObject(privateKeyObject, objectName, 3, ckaId);
      logger.debug("impcred addobj done ");

      // The public key is rebuilt from the private key and cached, because an imported credential
      // has no public key object on the token.
      if ((flags & 0x80) != 0) {
        // precache public key -- alias is the one selected by store
        attachPublicKey(alias, KeyUtils.rebuildPublicKeyFromPrivate(prv));
      }

      return alias;
    } catch (CapiException e) {
      logger.debug(e.getMessage());
      throw e;
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage());
      throw Pkcs11ExceptionUtils.toCapiException(e);
    } catch (Exception e) {
      logger.debug("Generic Erron on Credential Imports");
      throw new CapiException("Generic Erron on Credential Imports", 1003, e);
    }
  }

  /**
   * Legge una chiave pubblica
   *
   * @param objectName Nome dell'oggetto
   * @return Chiave pubblica
   * @throws CapiException Errore API di protezione
   */
  public PublicKey getPublicKey(String objectName) throws CapiException {
    // The public key object is tried first, and the public data of the private key is used as the
    // fallback.
    try {
      return loadPublicKey(objectName, false); // look for public
    } catch (Exception e) {
      return loadPublicKey(objectName, true); // look for private
    }
  }

  private PublicKey loadPublicKey(String objectName, boolean lookforPrivate) throws CapiException {
    logger.debug("getting public key...");
    PKCS11Object pk;

    // try to locate the right object
    if ((pk = findObjectByType(objectName, 2)) == null
      || lookforPrivate) {
      logger.debug("public key not present, trying with private key");
      pk = findObjectByType(objectName, 3);
    }

    // no way
    if (pk == null) {
      logger.debug("private key not present");
      throw new CapiException("public key not present", 10021);
    }

    PublicKey result;

    // and now deal with real object
    try {
      logger.debug("getting BigInteger Modulus key...");
      // Attribute reads are serialized on the key object.
      synchronized (pk) {
        if (pk.getIntAttributeValue(PKCS11Constants.CKA_KEY_TYPE) == PKCS11Object.ECDSA.intValue()) {
          byte[] ecPoint = pk.getByteArrayAttributeValue(PKCS11Constants.CKA_EC_POINT);
          byte[] ecParams = pk.getByteArrayAttributeValue(PKCS11Constants.CKA_EC_PARAMS);
          result = ECUtils.rebuildPublicKeyFromRawCard(ecParams, ecPoint);

        } else {
          BigInteger modulus = pk.getBigIntegerAttributeValue(PKCS11Constants.CKA_MODULUS);
          logger.debug("get BigInteger Modulus key");
          BigInteger publicExponent;

          try {
            // Option bit 0x40 assumes a public exponent of 65537 instead of reading
            // CKA_PUBLIC_EXPONENT.
            if ((flags & 0x40) != 0) {
              publicExponent = new BigInteger("65537");
            } else {
              publicExponent = pk.getBigIntegerAttributeValue(PKCS11Constants.CKA_PUBLIC_EXPONENT);
            }
            logger.debug(new StringBuilder("get BigInteger PublicExponent key ").append(publicExponent).toString());
          } catch (Exception exx) {
            logger.debug("KO retrieving public exponent attribute");
            logger.debug(exx.getMessage());
            throw exx;
          }
          RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
          KeyFactory keyFactory = KeyFactory.getInstance("RSA");
          result = keyFactory.generatePublic(rsaPublicKeySpec);
        }
      }

      if ((flags & 0x80) != 0) {
        // precache public key
        attachPublicKey(objectName, result);
      }
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage());
      throw Pkcs11ExceptionUtils.toCapiException(e);
    } catch (Exception e) {
      logger.debug(e.getMessage());
      throw new CapiException("Internal error", 1003);
    }
    logger.debug("getPubKey OK");
    return result;
  }

  /**
   * Legge una chiave privata
   *
   * @param objectName Nome dell'oggetto
   * @return Chiave privata
   * @throws CapiException Errore API di protezione
   */
  public PrivateKey getPrivateKey(String objectName) throws CapiException {
    PKCS11Object pk;

    // try to locate the right object
    if ((pk = findObjectByType(objectName, 3)) == null) {
      throw new CapiException("Object not found", 10021);
    }

    Sellatec_PrivateKey result = new Sellatec_PrivateKey(objectName);
    result.setCryptoDev(this);

    // attach also public data
    result.setPublicInfo(loadPublicKey(objectName, true));

    return result;
  }

  /**
   * Esporta la credenziale
   *
   * @return Chiave privata
   * @param objectName Nome del certificato
   * @throws CapiException Errore API di protezione
   */
  public PrivateKey expCred(String objectName) throws CapiException {
    PKCS11Object pk;

    // try to locate the right object
    if ((pk = findObjectByType(objectName, 3)) == null) {
      throw new CapiException("Object not found", 10021);
    }

    RSAPrivateKey result;

    // and now deal with real object
    try {
      logger.debug("getting modulus");
      BigInteger modulus = pk.getBigIntegerAttributeValue(PKCS11Constants.CKA_MODULUS);
      logger.debug("get modulus");

      BigInteger privateExponent = pk.getBigIntegerAttributeValue(PKCS11Constants.CKA_PRIVATE_EXPONENT);
      logger.debug("get private exponent");

      RSAPrivateKeySpec rsaPrivateKeySpec = new RSAPrivateKeySpec(modulus, privateExponent);
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      result = (RSAPrivateKey) keyFactory.generatePrivate(rsaPrivateKeySpec);

    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage());
      throw Pkcs11ExceptionUtils.toCapiException(e);
    } catch (Exception e) {
      logger.debug(e.getMessage());
      throw new CapiException("Internal error", 1003);
    }

    logger.debug("expCred OK");
    return result;
  }

  /**
   * Determina la lunghezza della chiave
   *
   * @param objectName Nome oggetto
   * @return Numero di bit arrotondato a multipli di 256
   * @throws CapiException Errore API di protezione
   */
  public int getKeyLength(String objectName) throws CapiException {
    PrivateKey prvKey;
    if ((prvKey = getPrivateKey(objectName)) instanceof Sellatec_PrivateKey) {
      PublicKey pubKey;
      if ((pubKey = ((Sellatec_PrivateKey) prvKey).getPublicInfo()) instanceof RSAPublicKey) {
        int modulusBits = ((RSAPublicKey) pubKey).getModulus().bitLength();
        // The length is rounded up to a multiple of 256 bits. For example, 2047 gives
        // ((2047+255)/256)<<8 = 8<<8 = 2048, and 2049 gives 2304. Non-RSA keys return -1.
        int roundedBits = ((modulusBits + 255) / 256) << 8;

        logger.debug(new StringBuilder("getKeyLength value=").append(modulusBits).append(" ->").append(roundedBits).toString());
        return roundedBits;
      }
      // non-RSA keys
      return -1;
    }
    return 0;
  }

  /**
   * Legge la lunghezza massima della chiave RSA
   *
   * @return Lunghezza
   * @throws CapiException Errore API di protezione
   */
  public long getMaxRSAKeyLength() throws CapiException {
    if (!isTokenInserted()) {
      throw new CapiException("Token not inserted", 10011);
    }

    try {
      PKCS11MechanismInfo minfo = slot.getMechanismInfo(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);

      if (minfo != null) {
        return minfo.maxKeySize();
      }

      minfo = slot.getMechanismInfo(PKCS11Constants.CKM_RSA_PKCS);

      if (minfo != null) {
        return minfo.maxKeySize();
      }
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage());
      throw Pkcs11ExceptionUtils.toCapiException(e);
    }
    throw new CapiException("RSA not supported", 11013);
  }

  /**
   * Legge la lunghezza minima della chiave RSA
   *
   * @return long Lunghezza
   * @throws CapiException Errore API di protezione
   */
  public long getMinRSAKeyLength() throws CapiException {
    if (!isTokenInserted()) {
      throw new CapiException("Token not inserted", 10011);
    }

    try {
      PKCS11MechanismInfo minfo = slot.getMechanismInfo(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);

      if (minfo != null) {
        return minfo.minKeySize();
      }

      minfo = slot.getMechanismInfo(PKCS11Constants.CKM_RSA_PKCS);

      if (minfo != null) {
        return minfo.minKeySize();
      }
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage());
      throw Pkcs11ExceptionUtils.toCapiException(e);
    }
    throw new CapiException("RSA not supported", 11013);
  }

  /**
   * Installa un certificato
   *
   * @param aliasCert Alias del certificato
   * @param certx Certificato
   * @param usageCheck True per controllare l'uso della chiave
   * @param ckapriv Valore di CKA_PRIVATE del certificato
   * @throws CapiException Errore API di protezione
   */
  public void instCert(String aliasCert, Certificate certx, boolean usageCheck, boolean ckapriv) throws CapiException {
    logger.debug(new StringBuilder("instCert alias=").append(aliasCert).toString());
    // check cert.pubkey == privkey.pubkey
    if ((getObjectType(aliasCert) & 0xc) > 0) {
      PublicKey pk = getPublicKey(aliasCert);

      logger.debug(new StringBuilder("instCert pk=").append(pk).toString());
      if (!certx.getPublicKey().equals(pk)) {
        throw new CapiException("Public key not corresponding", 10033);
      }
      logger.debug("instCert check keyusage");
      if (usageCheck) {
        if (!checkKeyUsage(getKeyUsage(aliasCert, true), certx.getKeyUsageBits())) {
          throw new CapiException("Key usage not corresponding", 10037);
        }
      }
    } else {
      throw new CapiException("Object not found", 10021);
    }

    byte[] cka_id;
    try {
      PKCS11Object pk = findObjectByType(aliasCert, 3);
      logger.debug("instCert getting prvkey ID");
      cka_id = pk.getByteArrayAttributeValue(PKCS11Constants.CKA_ID);
      logger.debug("instCert get prvkey ID");
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage());
      throw Pkcs11ExceptionUtils.toCapiException(e);
    }

    setCert(aliasCert, certx, 9, cka_id, ckapriv);
  }

  /**
   * Firma
   *
   * @param buffer Dati da firmare
   * @param objectName Nome dell'oggetto
   * @param mode Modalita' (3 = firma RSA raw, senza verifica)
   * @return Buffer di dati messi a disposizione con l'applicazione della
   * firma.
   * @throws CapiException Errore API di protezione
   */
  @SuppressWarnings({"empty-statement", "PK_PKCS7_PADDING"})
  public byte[] doSign(byte[] buffer, String objectName, int mode) throws CapiException {
    logger.debug(new StringBuilder("doSign alias=").append(objectName).toString());
    PKCS11Object pk;

    // try to locate the right object
    if ((pk = findObjectByType(objectName, 3)) == null) {
      throw new CapiException("Object not found", 10021);
    }

    try {
      PublicKey publicKey = loadPublicKey(objectName, true);

      if (publicKey.getAlgorithm().equalsIgnoreCase("ec")) {
        session.signInit(PKCS11Constants.CKM_ECDSA, null, pk);
        // The EC signature buffer is a fixed 256 bytes, and the result is trimmed to the length
        // the token reports.
        byte[] signature = new byte[256];

        //ELLIPTIC CURVE -- Private key operations (Signature)
        int out = session.sign(buffer, 0, buffer.length, signature, 0);
        return Arrays.copyOfRange(signature, 0, out);
      }
      int out = (getKeyLength(objectName) / 8);

      logger.debug(new StringBuilder("signing RSA LENGTH: in=").append(buffer.length).append(" out=").append(out).toString());
      byte[] signature = new byte[out];

      // Mode 3 uses raw RSA (CKM_RSA_X_509): the caller supplies an already padded block, and the
      // result is returned without the signature check below.
      if (mode == 3) {
        session.signInit(PKCS11Constants.CKM_RSA_X_509, null, pk);
      } else {
        session.signInit(PKCS11Constants.CKM_RSA_PKCS, null, pk);
      }

      try {
        session.sign(buffer, 0, buffer.length, signature, 0);
        logger.debug("sign OK");
      } catch (CapiPKCS11Exception cp11e) {
        CapiPKCS11Exception pendingError = cp11e;
        // The recovery path applies only when a DS PIN callback is registered. Without one, the
        // token's error is passed straight through.
        if (dsPinCallBack == null) { //se non registro la callback rilancio l'eccezione.
          throw cp11e;
        }
        // Error 160 (CKR_PIN_INCORRECT) while the library treats the DS PIN as the CNS PIN means
        // the card wants a separate signing PIN. That option is switched off for this session and
        // the signature is retried once. A successful retry clears the error; only a resulting
        // not-logged-in error replaces the original error.
        if (cp11e.getErrorCode() == Pkcs11ExceptionUtils.PIN_INCORRECT && isSessionDsPinIsCnsPin() && loggedIn) { //Se è stato impostato dspiniscnspin a true bisogna disabilitare tale opzione e ritentare
          ((NativePKCS11Session) this.session).setTokenParam("dspiniscnspin", "false");
          try {
            session.sign(buffer, 0, buffer.length, signature, 0);
            logger.debug("sign OK");
            pendingError = null;
          } catch (CapiPKCS11Exception innerCp11e) {
            if (innerCp11e.getErrorCode() == Pkcs11ExceptionUtils.USER_NOT_LOGGED_IN || "CKR_USER_NOT_LOGGED_IN".equals(innerCp11e.getMessage())) {
              pendingError = innerCp11e;
            }
          }
        }
        // 257 is CKR_USER_NOT_LOGGED_IN. A context-specific login with the PIN from the callback
        // is attempted only when the library's own PIN dialog is disabled. Otherwise the library
        // is expected to prompt, and the error is passed on. A null PIN from the callback also
        // passes the error on.
        if (pendingError != null && (pendingError.getErrorCode() == Pkcs11ExceptionUtils.USER_NOT_LOGGED_IN || "CKR_USER_NOT_LOGGED_IN".equals(pendingError.getMessage()))) { //L'utente non risulta loggato
          if (!isDsPinGuiDisabled()) { //Se non ho disabilitato la GUI rilancio l'eccezione.
            throw pendingError;
          }
          String pin = dsPinCallBack.getPin();
          if (pin == null) { //Nessun PIN fornito rilancio l'eccezione
            throw pendingError;
          }
          ((NativePKCS11Session) this.session).loginContextSpecific(pin);
          session.sign(buffer, 0, buffer.length, signature, 0);
          logger.debug("sign OK");
        } else if (pendingError != null) {
          throw pendingError;
        }
      }
      if (mode == 3) {
        return signature;

      }
      // A PKCS#1 signature is checked by decrypting it with the public key and comparing the
      // result with the input block. Any mismatch or cipher failure becomes error 3010, so a bad
      // signature is never returned.
      try {
        // verify the signature with the public key
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", ProvUtils.bcProvider);
        rsa.init(Cipher.DECRYPT_MODE, publicKey);
        byte[] result = rsa.doFinal(signature);

        if (!Util.equalsBlock(result, buffer)) {
          logger.debug(new StringBuilder("hash  : ").append(new String(Hex.encode(buffer))).toString());
          logger.debug(new StringBuilder("result: ").append(new String(Hex.encode(result))).toString());
          throw new Exception("Invalid signature");
        }
        return signature;
      } catch (Exception e) {
        logger.debug(e.getMessage());
        throw new CapiException("Invalid signature", 3010);
      }
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage() + " code: " + e.getErrorCode());
      throw Pkcs11ExceptionUtils.toCapiException(e);
    } catch (CapiException e) {
      throw e;
    } catch (Exception e) {
      logger.debug(e.getMessage());
      throw new CapiException("Internal error", 50050);
    }
  }

  /**
   * Decifratura
   *
   * @param buffer Dati da decifrare
   * @param objectName Nome dell'oggetto
   * @param mode Modalita' (4 = decifratura RSA raw)
   * @return Buffer di dati decifrati
   * @throws CapiException Errore API di protezione
   */
  public byte[] doDecrypt(byte[] buffer, String objectName, int mode) throws CapiException {
    logger.debug(new StringBuilder("doDecrypt alias=").append(objectName).toString());
    PKCS11Object pk;

    // try to locate the right object
    if ((pk = findObjectByType(objectName, 3)) == null) {
      throw new CapiException("Object not found", 10021);
    }

    try {
      int out = (getKeyLength(objectName) / 8);

      logger.debug(new StringBuilder("LENGTH: in=").append(buffer.length).append(" out=").append(out).toString());
      byte[] buff = new byte[out];
      logger.debug(new StringBuilder("mode=").append(mode).toString());

      // Mode 4 uses raw RSA decryption, with no padding removed. Any other mode uses PKCS#1 v1.5.
      if (mode == 4) {
        session.decryptInit(PKCS11Constants.CKM_RSA_X_509, null, pk);
      } else {
        session.decryptInit(PKCS11Constants.CKM_RSA_PKCS, null, pk);
      }

      int decLen = session.decrypt(buffer, 0, buffer.length,
        buff, 0, buff.length);

      logger.debug(new StringBuilder("decrypted len=").append(decLen).toString());
      logger.debug("decrypt OK");

      // The output is trimmed to the length the token reports. The buffer sized from the key
      // length is only an upper bound.
      byte[] result = new byte[decLen];
      System.arraycopy(buff, 0, result, 0, decLen);

      return result;
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage());
      throw Pkcs11ExceptionUtils.toCapiException(e);
    } catch (Exception e) {
      logger.debug(e.getMessage());
      throw new CapiException("Internal error", 50050);
    }
  }

  /**
   * Determina la lunghezza minima del PIN
   *
   * @return long Lunghezza minima
   * @throws CapiException Errore API di protezione
   */
  public long getMinPINLen() throws CapiException {
    if (!isTokenInserted()) {
      throw new CapiException("Token not inserted", 10011);
    }

    try {
      if ((flags & 0x80) != 0) {
        PKCS11TokenInfo tokenInfo = getTokenInfoCached();
        logger.debug("get info from token");

        return tokenInfo.minPinLen();
      }
      return this.slot.getTokenInfo().minPinLen();
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage());
      throw Pkcs11ExceptionUtils.toCapiException(e);
    }
  }

  /**
   * Determina la lunghezza massima del PIN
   *
   * @return long Lunghezza massima
   * @throws CapiException Errore API di protezione
   */
  public long getMaxPINLen() throws CapiException {
    if (!isTokenInserted()) {
      throw new CapiException("Token not inserted", 10011);
    }

    try {
      if ((flags & 0x80) != 0) {
        PKCS11TokenInfo tokenInfo = getTokenInfoCached();
        logger.debug("get info from token");

        return tokenInfo.maxPinLen();
      }

      return this.slot.getTokenInfo().maxPinLen();
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage());
      throw Pkcs11ExceptionUtils.toCapiException(e);
    }
  }

  /**
   * Trova lo slot
   *
   * @throws CapiException Errore API di protezione
   */
  private void findTokenSlot() throws CapiException {
    //
    // get PKCS#11 slots discovered
    //
    try {
      // A non-negative slotId must match a native slot ID exactly, or the call fails with 10014. A
      // negative slotId takes the first slot with a token.
      if (slotId >= 0) {
        logger.debug(new StringBuilder("getting token in slot ").append(slotId).toString());
        PKCS11Slot[] pkcs11Slots = pkcs11.getSlotList(false);

        try {
          logger.debug(pkcs11Slots.length + " slots found");
        } catch (Exception ignored) {
        }

        boolean found = false;

        for (PKCS11Slot currentSlot : pkcs11Slots) {
          if (!(currentSlot instanceof NativePKCS11Slot)) {
            logger.error("Invalid slot object");
            throw new CapiException("Invalid slot object", 10015);
          }

          NativePKCS11Slot nativeSlot = (NativePKCS11Slot) currentSlot;

          try {
            logger.debug(new StringBuilder(" - slotId: ").append(nativeSlot.getNativeID()).toString());
          } catch (Exception e) {
          }

          if (nativeSlot.getNativeID() == slotId) {
            slot = nativeSlot;
            found = true;
            break;
          }
        }

        if (!found) {
          logger.error("Invalid slot number");
          throw new CapiException("Invalid slot number", 10014);
        }

      } else {
        logger.debug("getting token in first available slot");
        slot = pkcs11.getFirstTokenSlot();
      }

      //
      // read slot and token info
      //
      if (slot != null) {
        // Without caching, slot and token info are read even when debug logging is off. A failed
        // read then surfaces here as an error instead of later.
        if ((flags & 0x80) != 0) {
          logger.debug("opt_get_info");
        } else {
          if (logger.isDebugEnabled()) {
            logger.debug(slot.getInfo().toString());
          } else {
            slot.getInfo();
          }

          if (logger.isDebugEnabled()) {
            logger.debug(slot.getTokenInfo().toString());
          } else {
            slot.getTokenInfo();
          }
        }
      }
      logger.debug("end get token slot");
    } catch (CapiPKCS11Exception e) {
      slot = null;
      logger.debug(e.getMessage());
      throw Pkcs11ExceptionUtils.toCapiException(e);
    } catch (CapiException e) {
      throw e;
    } catch (Exception e) {
      // something goes wrong
      slot = null;
      logger.debug(e.getMessage());
      throw new CapiException("Internal error", 10040);
    }

    if (slot == null) {
      throw new CapiException("Token not inserted", 10011);
    }
  }

  /**
   * Carica gli oggetti (da session)
   *
   * @throws CapiException Errore API di protezione
   */
  private void loadObjects() throws CapiException {
    synchronized (pkcs11) {

      // Both tables are rebuilt from scratch on every load. Any entry, cached certificate or
      // cached public key from an earlier session is dropped here.
      objects = new HashMap<>();
      objectsById = new HashMap<>();

      Vector<PKCS11Object> certificates = new Vector<>();

      // The counter restarts at zero on each load. Dummy labels are therefore only unique within
      // one pass, and the "store keys by label" loop replaces them before they are stored.
      dummyLabelCounter = 0;

      try {
        String id;
        String label;
        Pkcs11KeyEntry entry;

        // now create list and then iterate over it
        logger.debug("before findobjectsInit");
        session.findObjectsInit(new long[0], new Object[0]);
        logger.debug("after  findobjectsInit");
        PKCS11Object[] pobjs = session.findObject();

        for (PKCS11Object obj : pobjs) {
          // for each object in card
          logger.debug("after obj=session.findobject");

          int objectClass;

          objectClass = obj.getIntAttributeValue(PKCS11Constants.CKA_CLASS);
          logger.debug(new StringBuilder("after obj.getAttrVal CLASS=").append(objectClass).toString());

          // process only data (0), certificates (1), public (2), private (3) and secret (4) keys
          if (objectClass != 1
            && objectClass != 0
            && objectClass != 3
            && objectClass != 2
            && objectClass != 4) {
            continue;
          }

          // do not process secret keys in raw label mode
          if (objectClass == 4
            && (flags & 0x100) != 0) {
            logger.debug(new StringBuilder("skip SECRET_KEY CLASS ").append(objectClass).toString());
            continue;
          }

          // immediately postpone certificates based processing
          if (objectClass == 1) {
            certificates.addElement(obj);
            logger.debug(new StringBuilder("end   PKCS11_CERT    CLASS=").append(objectClass).toString());
            continue;
          }

          label = null;
          // With option bit 0x100 (raw label mode) clear, every object's CKA_LABEL is read here.
          // In raw mode the label of a key is decided later from its entry.
          if ((flags & 0x100) == 0) {
            label = obj.getStringAttributeValue(PKCS11Constants.CKA_LABEL);
            logger.debug(new StringBuilder("after obj.getAttrVal LABEL=").append(label).toString());
          }

          if (objectClass != 0 && objectClass != 4) {
            // keys are grouped by CKA_ID
            id = new String(Hex.encode(obj.getByteArrayAttributeValue(PKCS11Constants.CKA_ID)));
            logger.debug(new StringBuilder("after obj.getAttrVal ID   =").append(id).toString());
            if (objectsById.containsKey(id)) {
              // retrieve key entry and add next component
              entry = objectsById.get(id);

              // In raw label mode a later component reuses the label already held by the entry, so
              // one alias covers the whole key pair.
              if ((flags & 0x100) != 0) {
                label = entry.getLabel();
                logger.debug(new StringBuilder("after objsID.getLABEL=").append(label).toString());
              }

              entry.addObject(objectClass, obj, label);
            } else {
              // in raw label mode a dummy label is assigned
              if ((flags & 0x100) != 0) {
                dummyLabelCounter++;
                label = Util.newString(dummyLabelPrefix) + "_" + dummyLabelCounter;
                logger.debug(new StringBuilder("after dummy PUBK-PRVK LABEL=").append(label).toString());
              }

              entry = new Pkcs11KeyEntry(objectClass, obj, id, label);

              objectsById.put(id, entry);
            }
          } else {
            if ((flags & 0x100) != 0) {
              label = obj.getStringAttributeValue(PKCS11Constants.CKA_LABEL);
              logger.debug(new StringBuilder("after obj.getAttrVal DATA-SECK LABEL=").append(label).toString());
            }

            // add new alias to table
            storeObject(label, new Pkcs11KeyEntry(objectClass, obj, null, label));
            logger.debug(new StringBuilder("end   PKCS11_DATA || SECK CLASS =").append(objectClass).toString());
          }
        }

        session.findObjectsFinal();
        logger.debug("after obj=session.findobjectsfinal");

        // now process certificates
        for (Enumeration<PKCS11Object> e = certificates.elements(); e.hasMoreElements();) {
          PKCS11Object certObject = e.nextElement();

          // Both branches read CKA_LABEL, so the certificate label is the same with or without raw
          // mode. The mode only decides whether that label overrides the key entry's label
          // below.
          if ((flags & 0x100) != 0) {
            label = certObject.getStringAttributeValue(PKCS11Constants.CKA_LABEL);
            logger.debug(new StringBuilder("after CERT.getAttrVal LABEL=").append(label).toString());
          } else {
            label = certObject.getStringAttributeValue(PKCS11Constants.CKA_LABEL);
            logger.debug(new StringBuilder("after CERT.getAttrVal LABEL=").append(label).toString());
          }
          id = new String(Hex.encode(certObject.getByteArrayAttributeValue(PKCS11Constants.CKA_ID)));
          logger.debug(new StringBuilder("after CERT.getAttrVal ID   =").append(id).toString());

          // retrieve key entry
          if (objectsById.containsKey(id)) {
            // complex key alias found: insert certificate
            entry = objectsById.get(id);

            // In raw label mode the certificate label wins over the dummy or component label of
            // the key entry.
            if ((flags & 0x100) != 0) {
              entry.setLabel(label);
              logger.debug(new StringBuilder("after objsID.getLABEL=").append(label).toString());
            }
            entry.addObject(1, certObject, label);
            logger.debug(new StringBuilder("end CERT ID credential =").append(id).toString());
          } else {
            // store certificate alone
            storeObject(label, new Pkcs11KeyEntry(1, certObject, id, label));
            logger.debug(new StringBuilder("end CERT ID alone =").append(id).toString());
          }
        }

        // store keys by label
        for (Map.Entry<String, Pkcs11KeyEntry> idEntry : objectsById.entrySet()) {
          entry = idEntry.getValue();

          if ((flags & 0x100) != 0) {
            label = entry.getLabel();
            logger.debug(new StringBuilder("objectsID LABEL=").append(label).toString());

            // a dummy label is replaced by the label of the first component
            if (label.startsWith(Util.newString(dummyLabelPrefix))) {
              Object[] components = entry.getAllObjects();
              logger.debug(new StringBuilder("objectsID n.=").append(components.length).toString());

              PKCS11Object firstComponent = (PKCS11Object) components[0];
              label = firstComponent.getStringAttributeValue(PKCS11Constants.CKA_LABEL);
              logger.debug(new StringBuilder("after obj.getAttrVal PUBK-PRVK LABEL=").append(label).toString());
              entry.setLabel(label);
            }
            storeObject(label, entry);
          } else {
            storeObject(entry.getLabel(), entry);
          }
        }
        logger.debug("after enumeration objectsid       ");
      } catch (CapiPKCS11Exception e) {
        logger.debug(e.getMessage());
        throw Pkcs11ExceptionUtils.toCapiException(e);
      } catch (Exception e) {
        logger.debug(e.getMessage());
        throw new CapiException("Internal error", 1003);
      }
    }
  }

  /**
   * Aggiunge un oggetto
   *
   * @param pobj PKCS11 object (key component)
   * @param objName User-level key name
   * @param keyClass Type of key component
   * @param keyId Key ID
   * @return Alias assegnato all'oggetto
   * @throws CapiException Errore API di protezione
   */
  private String addObject(PKCS11Object pobj, String objName, int keyClass, byte[] keyId) throws CapiException {
    // The objects table exists only after loadObjects has run. Without it there is no alias table
    // to update, so this fails with 10013.
    if (objects == null) throw new CapiException("Session not opened", 10013);
    try {
      String objLabel;
      int objKeyClass;
      String objKeyId;

      logger.debug("adding object ");
      // With option bit 0x80 (cached info) set, the label, class and ID come from the caller's
      // arguments instead of being read back from the token. This saves round trips, but it relies
      // on the caller passing values that match the attributes just written.
      if ((flags & 0x80) != 0) {
        objLabel = objName;
      } else {
        objLabel = pobj.getStringAttributeValue(PKCS11Constants.CKA_LABEL);
      }

      logger.debug("added  object LABEL ");

      if ((flags & 0x80) != 0) {
        objKeyClass = keyClass;
      } else {
        objKeyClass = pobj.getIntAttributeValue(PKCS11Constants.CKA_CLASS);
      }

      logger.debug("added  object CLASS ");

      // Data objects are stored under their label and never indexed by ID.
      if (objKeyClass == 0) {
        // DATA: object label goes in alias table
        return storeObject(objLabel, new Pkcs11KeyEntry(objKeyClass, pobj, null, objLabel));
      }

      // KEY or CERTIFICATE: process it by key ID
      if ((flags & 0x80) != 0) {
        objKeyId = new String(Hex.encode(keyId));
      } else {
        objKeyId = new String(Hex.encode(pobj.getByteArrayAttributeValue(PKCS11Constants.CKA_ID)));
      }

      logger.debug("added  object ID ");

      // A component whose ID is already known joins the existing entry, and the existing label is
      // returned without going through storeObject. This is how genKeyPair's second addObject call
      // gets the pair's shared alias.
      if (objectsById.containsKey(objKeyId)) {
        //
        // key component exists, grab and add component
        //
        Pkcs11KeyEntry entry = objectsById.get(objKeyId);
        entry.addObject(objKeyClass, pobj, objLabel);
        return objLabel;
      }

      //
      // new key component entry and new table entry
      //
      Pkcs11KeyEntry entry = new Pkcs11KeyEntry(objKeyClass, pobj, objKeyId, objLabel);

      objectsById.put(objKeyId, entry);
      return storeObject(objLabel, entry);
    } catch (CapiPKCS11Exception e) {
      logger.debug(e.getMessage());
      throw Pkcs11ExceptionUtils.toCapiException(e);
    } catch (Exception e) {
      // all exceptions are generic
      logger.debug(e.getMessage());
      throw new CapiException("Internal error", 1003);
    }
  }

  /**
   * Registra l'oggetto con un alias univoco
   *
   * @param objName Alias richiesto
   * @param entry Oggetto
   * @return Alias assegnato
   */
  private String storeObject(String objName, Pkcs11KeyEntry entry) throws CapiException {
    //
    // if label exists add a counter at the end of the name
    //
    if (!objects.containsKey(objName)) {
      objects.put(objName, entry);
      return objName;
    } else {
      int suffix = 1;
      String candidateName;
      do {
        candidateName = objName + "___" + suffix;
        suffix++;
      } while (objects.containsKey(candidateName));

      objects.put(candidateName, entry);
      return candidateName;
    }
  }

  /**
   * Cancella un oggetto esistente
   *
   * @param objectName Nome dell'oggetto
   * @param checkAlreadyExistent Modalita': 0 errore se esiste, 2 nessun controllo, 9 sostituisce solo il certificato
   * @throws CapiException Errore API di protezione
   */
  private void deleteExisting(String objectName, int checkAlreadyExistent) throws CapiException {
    // The checkAlreadyExistent modes seen in this class are 0, 1, 2 and 9. Mode 0 fails if the
    // name exists. Mode 2 skips the check entirely. Mode 9 replaces only the installed certificate
    // of a key entry. Any other value, such as 1, deletes the whole existing entry.
    if (objects == null) {
      throw new CapiException("Session not opened", 10013);
    }

    if (checkAlreadyExistent == 2) {
      return;
    }

    if (objects.containsKey(objectName)) {
      if (checkAlreadyExistent == 0) {
        throw new CapiException("Object already exist", 10024);
      }

      try {
        Pkcs11KeyEntry entry = objects.get(objectName);
        byte entryClass = entry.getObjectClass();

        // Class mask 0xc covers the values 4 and 8 in the entry's class byte, which this class
        // treats as key entries. Only for these does mode 9 keep the keys.
        if ((entryClass & 0xc) > 0) {
          if (checkAlreadyExistent == 9) {
            // only replace the installed certificate, keep the keys
            PKCS11Object installedCert = (PKCS11Object) entry.getSelectedObject();

            if (installedCert != null) {
              logger.debug(new StringBuilder("deleting installed cert. ").append(objectName).toString());
              installedCert.destroy();
              logger.debug("deleted already installed.");
            }
            // In mode 9 the keys and the table entries are left as they are. Only the on-token
            // certificate object is destroyed, so setCert can create a new one with the same
            // CKA_ID.
            return;
          }
          // The entry is removed from the ID index before its objects are destroyed. A later
          // addObject with the same ID then creates a new entry instead of merging into the
          // deleted one.
          objectsById.remove(entry.getKeyId());
        }

        if ((entryClass & 2) > 0) {
          objectsById.remove(entry.getKeyId());
        }

        Object[] components = entry.getAllObjects();

        logger.debug(new StringBuilder("deleting ").append(objectName).toString());

        // Every component object of the entry is destroyed on the token, for example the
        // certificate, public key and private key of one credential. If a destroy fails partway,
        // the exception is thrown before objects.remove runs, and the alias stays in the table.
        for (int i = 0; i < components.length; i++) {
          ((PKCS11Object) components[i]).destroy();
        }

        logger.debug(new StringBuilder("deleted ").append(objectName).toString());

        objects.remove(objectName);
      } catch (CapiPKCS11Exception e) {
        logger.debug(e.getMessage());
        throw Pkcs11ExceptionUtils.toCapiException(e);
      } catch (Exception e) {
        logger.debug(e.getMessage());
        // all exceptions are generic
        throw new CapiException("Internal error", 1003);
      }
    }
  }

  /**
   * Trova l'oggetto
   *
   * @param objectName Nome dell'oggetto
   * @param keyClass Tipo di oggetto (0 dati, 1 certificato, 2 chiave pubblica, 3 chiave privata, 4 chiave segreta)
   * @return Oggetto PKCS11
   * @throws CapiException Errore API di protezione
   */
  private PKCS11Object findObjectByType(String objectName, int keyClass) throws CapiException {
    if (objects == null) {
      throw new CapiException("Session not opened", 10013);
    }

    if (objects.containsKey(objectName)) {
      Pkcs11KeyEntry entry = objects.get(objectName);

      // The keyClass number passed in here is not the CKA_CLASS value. Callers use 0 for data, 1
      // for certificate, 2 for public key, 3 for private key and 4 for secret key, the parts that
      // Pkcs11KeyEntry.addObject stores as main, selected, public, private and extra object.
      switch (keyClass) {
        case 0: {
          return (PKCS11Object) entry.getMainObject();
        }
        case 1: {
          return (PKCS11Object) entry.getSelectedObject();
        }
        case 2: {
          return (PKCS11Object) entry.getPublicKeyObject();
        }
        case 3: {
          return (PKCS11Object) entry.getPrivateKeyObject();
        }
        case 4: {
          return (PKCS11Object) entry.getExtraObject();
        }
        default:
          return null;
      }
    }
    return null;

  }

  /**
   * Determina un ID univoco per l'oggetto
   *
   * @param digest Dati da cui derivare l'ID
   * @return ID per l'oggetto
   */
  private byte[] generateUniqueId(byte[] digest) {
    if (digest == null) Util.secureRandom.nextBytes(digest);
    //
    // check for already taken ID
    //
    String result = mcccompatibilitymode ? Util.base64EncodeStr(digest).substring(0, 8) : new String(Hex.encode(digest));
    // The ID is checked against objectsById, the in-memory index of the key entries loaded for
    // this session, keyed by the hex of the CKA_ID bytes. A collision is resolved by overwriting
    // the hash bytes in place with random bytes and trying again, so the result is unique only
    // among the IDs already indexed. In
    // compatibility mode, the first 8 base64 characters of the digest are used as the ID. 8 base64
    // characters encode 6 bytes, so about 48 bits of the digest remain. In that mode the check
    // compares the base64 text with the hex keys of objectsById, so it finds no ID already loaded,
    // and setCert gives a key's certificate that key's own ID.
    while (objectsById.containsKey(result)) {
      logger.debug("getUniqueID: generating random");
      // if ID already exists generate
      // new ID and check again
      Util.secureRandom.nextBytes(digest);
      result = mcccompatibilitymode
        ? Util.base64EncodeStr(digest).substring(0, 8) : new String(Hex.encode(digest));
    }

    // In compatibility mode the ASCII bytes of the 8-character string become the CKA_ID, so the
    // value is 8 bytes long. Otherwise the raw digest bytes are returned. loadObjects hex-encodes
    // whatever bytes it reads back.
    return mcccompatibilitymode
      ? result.getBytes() : digest;
  }

  /**
   * Converte una versione codificata in stringa
   *
   * @param version Versione (major nel byte alto)
   */
  public String versionString(int version) {
    StringBuffer sb = new StringBuffer();
    // The major version is in the high byte and the minor version in the low byte. The minor
    // version prints as tens then units, and a zero unit is dropped. For example, 0x021E gives
    // minor 30, printed "2.3", and 0x0214 gives minor 20, printed "2.2". 0x0215 gives minor 21,
    // printed "2.21".
    int major = (version >> 8);
    int minor = (version & 255);
    sb.append(major);
    sb.append(".");
    sb.append(minor / 10);
    if ((minor % 10) != 0) {
      sb.append(minor % 10);
    }
    return sb.toString();
  }

  /**
   * Only used when option bit 0x80 is set. Token info is reused for up to 4500 ms after it was
   * read. For example, a read at t=1000 serves calls until t=5500, and the next call re-queries
   * the slot. Free memory, label and PIN limits can therefore be up to 4.5 s stale.
   */
  private PKCS11TokenInfo getTokenInfoCached() throws CapiPKCS11Exception {
    logger.debug("getting info from token");
    if ((flags & 0x80) != 0) {
      long diff = System.currentTimeMillis() - tokenInfoTime;
      // token info is reused for 4.5 seconds
      if (tokenInfo != null && diff <= 4500) {
        logger.debug("getting info from token buffer");
        return tokenInfo;
      }
      tokenInfo = slot.getTokenInfo();
      tokenInfoTime = System.currentTimeMillis();
      return tokenInfo;
    } else {
      return slot.getTokenInfo();
    }
  }

  private void attachPublicKey(String objectName, PublicKey publicKey) throws CapiException {
    if (objects == null) {
      throw new CapiException("Session not opened", 10013);
    }

    if (objects.containsKey(objectName)) {
      Pkcs11KeyEntry entry = objects.get(objectName);
      entry.setModule(publicKey);
    }
  }

  private void attachCertificate(String objectName, String b64) throws CapiException {
    if (objects == null) {
      throw new CapiException("Session not opened", 10013);
    }

    if (objects.containsKey(objectName)) {
      Pkcs11KeyEntry entry = objects.get(objectName);
      entry.setBase64Cert(b64);
    }
  }

  /**
   * Apre una sessione amministrativa per lo sblocco Ellips
   *
   * @param pin Codice PUK
   */
  public void openSessionEllips(String pin) throws CapiException {
    try {
      logger.debug("before closeAllSessions");
      if (this.session != null) {
        session.close();
      }

      session = slot.openSession(6L, null, null);
      applyTokenParams((NativePKCS11Session) session);
      logger.debug("before login");
      session.login(true, pin);
    } catch (CapiPKCS11Exception e) {
      try {
        session.close();
      } catch (Exception ee) {
        // ignored
      }
      session = null;
      logger.debug(e.getMessage());
      boolean isAdmin = true;
      throw Pkcs11ExceptionUtils.toCapiException(e, isAdmin);
    }
  }

  public CertificationRequest generatePKCS10CertificationRequest(
      X500Name name,
      PublicKey pk,
      PrivateKey privateKey)
    throws Exception {
    if (name == null) {
      throw new IllegalArgumentException("subject must not be null");
    }

    if (pk == null) {
      throw new IllegalArgumentException("public key must not be null");
    }
    SubjectPublicKeyInfo pkInfo;
    CertificationRequestInfo reqInfo;
    try {
      AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
        DERNull.INSTANCE);
      pkInfo = new SubjectPublicKeyInfo(sigAlgId, SubjectPublicKeyInfo.getInstance(pk.getEncoded()).parsePublicKey());
      reqInfo = new CertificationRequestInfo(name, pkInfo, null);
    } catch (Exception e) {
      throw new IllegalArgumentException("can't encode public key");
    }
    Signature sig = Signature.getInstance("SHA1withRSA", SellatecSingleton.getSellatecProvider());
    sig.initSign(privateKey);
    try {
      sig.update(reqInfo.getEncoded("DER"));
    } catch (Exception e) {
      throw new IllegalArgumentException("exception encoding TBS cert request - " + e);
    }
    CertificationRequestInfo info = new CertificationRequestInfo(name, pkInfo, null);
    return new CertificationRequest(info, new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE), new DERBitString(sig.sign()));
  }

  /**
   *
   * @param name
   * @param pk
   * @param privateKey
   * @param prov
   * @return
   */
  public String certReq(X500Name name, PublicKey pk, PrivateKey privateKey, String prov) throws CapiException {
    return this.certReq(name, pk, privateKey, Security.getProvider(prov));
  }

  /**
   *
   * @param objName
   * @param name
   * @return
   * @deprecated
   */
  @Deprecated
  public String certReq(String objName, X500Name name)
    throws CapiException {
    return this.certReq(name, getPublicKey(objName), getPrivateKey(objName), ProvUtils.sellatecProvider);
  }

  public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keySize, String subjectCN, List<GeneralNames> subjectAlternatives, String subjectDomain) throws CapiException {
    GeneralNames[] altNames = null;
    if (subjectAlternatives != null && !subjectAlternatives.isEmpty()) {
      altNames = subjectAlternatives.toArray(new GeneralNames[]{});
    }
    return generateCertificateRequest(keyType, keyAlgo, keySize, subjectCN, altNames, subjectDomain);
  }

  public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keySize, String subjectCN, GeneralNames[] subjectAlternatives, String subjectDomain) throws CapiException {

    // The default usage is 3 (sign and decrypt). Keys of type DS are sign-only.
    int keyUsage = 3;

    CertificateFields certificateFields;
    try {
      certificateFields = new CertificateFields(subjectCN);
    } catch (IllegalArgumentException err) {
      logger.error(err.getMessage(), err);
      throw new CapiException("Invalid CN: " + subjectCN, 1003);
    }

    if (keyType == KeyType.DS) {
      keyUsage = 1;
      if (this.cardFamily == null) {
        throw new CapiException("No strategy to generate qualified signature key (1)", 3011);
      }
      if (this.cardFamily.getDsStrategy() == DSStrategy.NONE) {
        throw new CapiException("No strategy to generate qualified signature key (2)", 3011);
      }
      if (keyAlgo == KeyAlgo.RSA) {
        if (keySize < 2048) {
          throw new CapiException(String.format("Invalid Key Size %d for qualified signature key (1)", keySize), 3011);
        }
      } else {
        if (keySize < 256) {
          throw new CapiException(String.format("Invalid Key Size %d for qualified signature key (2)", keySize), 3011);
        }
      }
    } else if (keyType == KeyType.CNS) {
      if (this.cardFamily == null) {
        throw new CapiException("No strategy to generate cns key (1)", 3011);
      }
      if (this.cardFamily.getCnsStrategy() == CNSStrategy.NONE) {
        throw new CapiException("No strategy to generate cns key (2)", 3011);
      }
    }

    int index = 0;
    String label = "GenericKey%d";
    // The label pattern depends on the card family's strategy. With DSStrategy.LABEL the
    // candidates are DS3, DS4 and DS5. The other patterns start at 0. Portal labels carry the
    // month without a leading zero, for example "3-2024".
    if (keyType == KeyType.DS) {
      if (this.cardFamily.getDsStrategy() == DSStrategy.LABEL) {
        label = "DS%d";
        index = 3;
      }
      if (this.cardFamily.getDsStrategy() == DSStrategy.LABEL2) {
        label = "Firma%d";
      }
      if (this.cardFamily.getDsStrategy() == DSStrategy.PORTAL) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-yyyy");
        String mmyyyyDate = sdf.format(new Date());
        String datePart = (mmyyyyDate.startsWith("0")) ? mmyyyyDate.substring(1) : mmyyyyDate;
        label = "Firma Digitale Qualificata " + datePart;
      }
    } else if (keyType == KeyType.CNS) {
      if (this.cardFamily.getCnsStrategy() == CNSStrategy.LABEL) {
        label = "CNS0";
      }
      if (this.cardFamily.getCnsStrategy() == CNSStrategy.LABEL2) {
        label = "CNS1";
      }
      if (this.cardFamily.getCnsStrategy() == CNSStrategy.PORTAL) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-yyyy");
        String mmyyyyDate = sdf.format(new Date());
        String datePart = (mmyyyyDate.startsWith("0")) ? mmyyyyDate.substring(1) : mmyyyyDate;
        label = "Alias Authentication/CNS " + datePart;
      }
    }
    String keyName = "";
    KeyPair p = null;
    // Up to three names are tried, and generation uses mode 0, so an existing name fails and the
    // next one is tried. CNS keys stop at the first failure, and 11002 always stops the loop.
    for (int i = index; i < index + 3; i++) {
      try {
        keyName = String.format(label, i);
        logger.debug("Tentativo Creazione Chiave {}", keyName);
        genKeyPair(keyName, keyAlgo, keyUsage, keySize, 0);
        p = new KeyPair(getPublicKey(keyName), getPrivateKey(keyName));
      } catch (CapiException e) {
        if (e.getErrorCode() == 11002) {
          throw e;
        }
        logger.error("Errore tentativo {}: {} (1)", keyName, e.getMessage());
        if (keyType == KeyType.CNS) {
          throw new CapiException("Unable To Generate Key", 10032, e);
        }
      } catch (Exception e) {
        logger.error("Errore tentativo {}: {} (2)", keyName, e.getMessage());
        if (keyType == KeyType.CNS) {
          throw new CapiException("Unable To Generate Key", 10032, e);
        }
      }
      if (p != null) {
        break;
      }
    }
    if (p == null) {
      throw new CapiException("Unable To Generate Key", 10032);
    }
    try {
      PKCS10CertificationRequest csr = CSRUtils.generateCertificateRequest(ProvUtils.sellatecProvider, p, certificateFields, subjectAlternatives);
      return csr.getEncoded();
    } catch (NoSuchAlgorithmException | OperatorCreationException | IOException exc) {
      // If building the CSR fails, the key that was just generated is deleted so no orphan key
      // remains.
      deleteObject(keyName);
      throw new CapiException("Unable To Generate Csr", 1003, exc);
    }
  }

  public boolean requiredExtendedAuth() {
    return false;
  }

  @Override
  public RecoverySessionCredential openSessionWithExtendedAuth(boolean isAdmin, String pin, ExtendedCredentials credentials) throws CapiException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   *
   * @param name
   * @param pk
   * @param privateKey
   * @param provider
   * @return
   * @throws it.sellatec.ellips.capi.core.CapiException
   */
  public String certReq(X500Name name, PublicKey pk, PrivateKey privateKey, Provider provider) throws CapiException {
    PKCS10CertificationRequest request;

    try {
      logger.debug("creating and signing certreq...");
      logger.debug(new StringBuilder("subject: ").append(name.toString()).toString());

      try {

        request = new JcaPKCS10CertificationRequestBuilder(name, pk)
          .build(new JcaContentSignerBuilder("SHA1WithRSAEncryption")
            .setProvider(provider)
            .build(privateKey));

      } catch (Exception nsae) {
        throw nsae;
      }
      logger.debug("certRequest ok");

    } catch (IllegalStateException ise) {
      logger.debug(ise.getMessage());
      throw new CapiException("IllegalStateException", 1003);
    } catch (Exception nspe) {
      logger.debug(nspe.getMessage());
      throw new CapiException("NoSuchProviderException", 1003);
    }

    // return generated certification request as PEM
    try {
      StringWriter sw = new StringWriter();
      PEMWriter pw;

      (pw = new PEMWriter(sw)).writeObject(request);
      pw.close();
      return new String(sw.getBuffer());
    } catch (Exception e) {
      logger.debug(e.getMessage());
      throw new CapiException("Exception saving PEM certificate Requet", 1003);
    }
  }

  public boolean isOpenCns() {

    if (cardFamily == null) {
      return false;
    }
    if (cardFamily.getCnsStrategy() == CNSStrategy.NONE) {
      return false;
    }
    byte[] data = null;
    try {
      data = getData("PDATA");
    } catch (Exception ex) {
      if (!(ex instanceof CapiException)
        && ((CapiException) ex).getErrorCode() == 10020) {
        logger.error(ex.getMessage(), ex);
      }
    }
    try {
      // the card is open if a data object can be written
      if (data == null) {
        String cardDataChallenge = "ciao                                                                                                                                                                                                                                                                                                                                                                                                           ";
        setData("PDATA", cardDataChallenge.getBytes(), 1);
        deleteObject("PDATA");
        return true;
      }
      setData("PDATA", data, 1);
      return true;
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
      return false;
    }
  }

  /**
   * Cancella le chiavi senza certificato associato
   *
   * @throws it.sellatec.ellips.capi.core.CapiException
   */
  public void cleanCard() throws CapiException {
    if (objects == null) {
      throw new CapiException("Session not opened", 10013);
    }
    logger.debug("cleanCard...");

    // Names are collected first and deleted afterwards, because deleting while iterating over the
    // key set would change the map during iteration.
    List<String> toClean = new ArrayList<>();
    for (String objectName : objects.keySet()) {
      if ((getObjectType(objectName) & 0xc) > 0) {
        PublicKey pk = getPublicKey(objectName);
        boolean certFound = false;
        // A key is kept only if some certificate on the token carries the same public key.
        for (String otherObjectName : objects.keySet()) {
          if (findObjectByType(otherObjectName, 1) != null) {
            Certificate cert = new Certificate(getCert(otherObjectName).getBytes());
            if (cert.getPublicKey().equals(pk)) {
              certFound = true;
              break;
            }
          }
        }
        if (!certFound) {
          toClean.add(objectName);
        }
      }
    }
    for (String objectName : toClean) {
      deleteObject(objectName);
    }
  }

  public void resetToken(String currentPuk) throws CapiException {
    try {
      if (cardFamily == null || cardFamily.getDefaultPUK() == null) {
        throw new CapiException("Unable to reset unknown cards", 11002);

      }
      logger.debug("resetCard...");
      // The PUK is moved to the family default first, then used to reset the PIN to the default. A
      // user session is then opened to delete every object. The session is closed even on failure.
      changePUK(currentPuk, cardFamily.getDefaultPUK());
      unblockPIN(cardFamily.getDefaultPUK(), cardFamily.getDefaultPIN());
      openSession(false, cardFamily.getDefaultPIN());
      if (objects.size() > 0) {
        List<String> objectNames = new ArrayList<>();
        objectNames.addAll(objects.keySet());
        // The names are copied first because deleteObject removes entries from the table being
        // iterated.
        for (String objectName : objectNames) {
          deleteObject(objectName);
        }
      }
    } finally {
      closeSession();
    }
  }

  /**
   *
   * @throws Throwable
   */
  @Override
  public void finalize() throws Throwable {
    if (pkcs11 != null) {
      logger.info("Token pkcs11 non chiuso");
      finalizeLib();
    }
    super.finalize();
  }

  public void createDsFs(FSStrategyParameters parameters) throws CapiException {
    try {
      if (this.cardFamily.getFsStrategy() == FSStrategy.NONE) {
        throw new UnsupportedOperationException("Not supported TokenParameters.");
      }
      if (!isTokenInserted()) {
        throw new CapiException("Token not inserted", 10011);
      }
      if (isSessionOpen()) {
        closeSession();
      }
      if (this.cardFamily.getFsStrategy() == FSStrategy.ATHENA) {
        if (!(parameters instanceof AthenaFsStrategyParameters)) {
          throw new CapiException("Invalid Parameters", 1002);
        }
        AthenaDsFsGenerator generator = new AthenaDsFsGenerator((NativePKCS11) pkcs11, (NativePKCS11Slot) slot, (AthenaFsStrategyParameters) parameters);
        generator.generateDsFs();
        return;
      }
    } catch (CapiPKCS11Exception ex) {
      throw Pkcs11ExceptionUtils.toCapiException(ex);
    }
  }

  public DsPinCallBack getDsPinCallBack() {
    return dsPinCallBack;
  }

  public void setDsPinCallBack(DsPinCallBack dsPinCallBack) {
    this.dsPinCallBack = dsPinCallBack;
  }

  /**
   * Support is detected by reading the parameter. Any PKCS#11 error means it is not supported.
   */
  private boolean supportsDsPinGui() throws CapiException {
    if (this.session == null) {
      throw new CapiException("session object not found", 10040);
    }
    try {
      ((NativePKCS11Session) this.session).getTokenParam("dspinusegui");
      return true;
    } catch (CapiPKCS11Exception ex) {
      return false;
    }
  }

  private boolean isDsPinGuiDisabled() throws CapiException {
    try {
      if (!supportsDsPinGui()) {
        return false;
      }
      return ((NativePKCS11Session) this.session).getTokenParam("dspinusegui").equals("false");
    } catch (CapiPKCS11Exception ex) {
      throw Pkcs11ExceptionUtils.toCapiException(ex);
    }
  }

  private Bit4IDConfigPkcs11Params getEnableSessionGui() {
    // An explicit ENABLE or DISABLE setting wins. With DEFAULT, the system property may choose,
    // and any value other than "true" or "false" keeps DEFAULT.
    if (this.enableSessionGui == Bit4IDConfigPkcs11Params.DEFAULT) {
      if (System.getProperty(Bit4IDConfigPkcs11Params.DS_PIN_USE_GUI_SYS_PROPERTY) != null) {
        if (System.getProperty(Bit4IDConfigPkcs11Params.DS_PIN_USE_GUI_SYS_PROPERTY).equals("true")) {
          return Bit4IDConfigPkcs11Params.ENABLE;
        }
        if (System.getProperty(Bit4IDConfigPkcs11Params.DS_PIN_USE_GUI_SYS_PROPERTY).equals("false")) {
          return Bit4IDConfigPkcs11Params.DISABLE;
        }
      }
    }
    return this.enableSessionGui;
  }

  public void setEnableSessionGui(Bit4IDConfigPkcs11Params enableSessionGui) {
    this.enableSessionGui = enableSessionGui;
  }

  private Bit4IDConfigPkcs11Params getEnableDSPinIsCnsPin() {
    if (this.enableDsPinIsCnsPin == Bit4IDConfigPkcs11Params.DEFAULT) {
      if (System.getProperty(Bit4IDConfigPkcs11Params.DS_PIN_IS_CNS_PIN_SYS_PROPERTY) != null) {
        if (System.getProperty(Bit4IDConfigPkcs11Params.DS_PIN_IS_CNS_PIN_SYS_PROPERTY).equals("true")) {
          return Bit4IDConfigPkcs11Params.ENABLE;
        }
        if (System.getProperty(Bit4IDConfigPkcs11Params.DS_PIN_IS_CNS_PIN_SYS_PROPERTY).equals("false")) {
          return Bit4IDConfigPkcs11Params.DISABLE;
        }
      }
    }
    return this.enableDsPinIsCnsPin;
  }

  public void setEnableDSPinIsCnsPin(Bit4IDConfigPkcs11Params enableDsPinIsCnsPin) {
    this.enableDsPinIsCnsPin = enableDsPinIsCnsPin;
  }

  public boolean isSessionDsPinIsCnsPin() throws CapiException {
    try {
      if (!supportsDsPinGui()) {
        return false;
      }
      return ((NativePKCS11Session) this.session).getTokenParam("dspiniscnspin").equals("true");
    } catch (CapiPKCS11Exception ex) {
      throw Pkcs11ExceptionUtils.toCapiException(ex);
    }
  }

  public boolean isSessionDsPinGuiEnable() throws CapiException {
    try {
      if (!supportsDsPinGui()) {
        return false;
      }
      return ((NativePKCS11Session) this.session).getTokenParam("dspinusegui").equals("true");
    } catch (CapiPKCS11Exception ex) {
      throw Pkcs11ExceptionUtils.toCapiException(ex);
    }
  }

  public boolean isLockGeneratedTokenObject() {
    return lockGeneratedTokenObject;
  }

  public void setLockGeneratedTokenObject(boolean lockGeneratedTokenObject) {
    this.lockGeneratedTokenObject = lockGeneratedTokenObject;
  }

  private void applyTokenParams(NativePKCS11Session nativeSession) throws CapiException, CapiPKCS11Exception {
    // Parameters are applied only when the library exposes "dspinusegui". DEFAULT leaves the
    // library's own setting untouched.
    if (supportsDsPinGui()) {
      if (this.getEnableSessionGui() != Bit4IDConfigPkcs11Params.DEFAULT) {
        if (this.getEnableSessionGui() == Bit4IDConfigPkcs11Params.ENABLE) {
          nativeSession.setTokenParam("dspinusegui", "true");
        } else {
          nativeSession.setTokenParam("dspinusegui", "false");
        }
      }
      if (this.getEnableDSPinIsCnsPin() != Bit4IDConfigPkcs11Params.DEFAULT) {
        if (this.getEnableDSPinIsCnsPin() == Bit4IDConfigPkcs11Params.ENABLE) {
          nativeSession.setTokenParam("dspiniscnspin", "true");
        } else {
          nativeSession.setTokenParam("dspiniscnspin", "false");
        }
      }
    }
  }
}
