/*
 * Gathers the token objects handed in for one key entry, sorted by an integer type code. Types 0,
 * 1 and 4 each replace one slot. Types 2 and 3 are appended to a shared list, which records where
 * the first public key and the first private key sit. Any other code is appended too and marks the
 * entry as type 9. Public keys after the first are remembered as duplicate positions. A later type
 * 1 add then swaps in the duplicate whose CKA_MODULUS equals the private key's. getObjectClass and
 * setBase64Cert both depend on the current type, which releaseSelectedObject resets to -1.
 */
package it.sellatec.ellips.capi.provider.pkcs11;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.vol.utils.Constants;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * Collects the PKCS11 objects found on the token for one key entry,
 * together with the indexes of its public and private key.
 */
final class Pkcs11KeyEntry {

  private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
  private Object extraObject = null;
  private Object mainObject = null;
  private Object selectedObject = null;
  private Object publicKeyObject = null;
  private Object privateKeyObject = null;
  /**
   * Holds every type 2 and 3 object and every unrecognized one, in add order; the index fields and
   * duplicateIndexes point into it.
   */
  private Vector objects = null;
  private String keyId = null;
  private String label = null;
  /**
   * Type code of the last add that sets it: 0, 1 or 4 directly, 9 for an unknown code or a second
   * private key, and -1 at start and after releaseSelectedObject.
   */
  private int type = -1;
  /**
   * Stays -1 until the first private key is appended, then holds its position in objects.
   */
  private int privateKeyIndex = -1;
  private int publicKeyIndex = -1;
  /**
   * Positions in objects of public keys added after the first; created on the first such
   * duplicate.
   */
  private Vector duplicateIndexes = null;
  private String base64Cert = null;

  /*
  Process the first object. Subsequent objects will be processed by the addObject method
  */
  Pkcs11KeyEntry(int pType, Object ob, String pKeyId, String pLabel)
          throws CapiPKCS11Exception {
    base64Cert = null;
    // keyId is set before addObject runs, so the first object's debug line already shows it.
    keyId = pKeyId;
    addObject(pType, ob, pLabel);
  }

  final void addObject(int type, Object o, String label) throws CapiPKCS11Exception {
    logger.debug(new StringBuilder().append("***ADD type=").append(type).
            append(" label=").append(label).append(" id=").append(keyId).toString());
    switch (type) {
      case 0:

        this.label = label;
        mainObject = o;
        this.type = type;
        return;

      case 1:
        // The modulus check runs only once both keys are stored and at least one duplicate public
        // key exists; the objects at these indexes must be PKCS11Object, or the casts throw.
        if (privateKeyIndex >= 0 && publicKeyIndex >= 0 && duplicateIndexes != null) {
          logger.debug("setting the good Public Key ...");
          PKCS11Object privateKeyObj = (PKCS11Object) objects.elementAt(privateKeyIndex);
          BigInteger privateKeyModulus = privateKeyObj.getBigIntegerAttributeValue(PKCS11Constants.CKA_MODULUS);
          PKCS11Object publicKeyObj = (PKCS11Object) objects.elementAt(publicKeyIndex);
          BigInteger publicKeyModulus = publicKeyObj.getBigIntegerAttributeValue(PKCS11Constants.CKA_MODULUS);

          // When the moduli differ, the first duplicate whose modulus matches the private key
          // becomes the public key, index and object; if none matches, both stay as they were.
          if (privateKeyModulus.compareTo(publicKeyModulus) != 0) {
            for (int j = 0; j < duplicateIndexes.size(); j++) {
              Integer duplicateIndex = (Integer) duplicateIndexes.elementAt(j);
              // The size check keeps an out-of-range index from reaching elementAt. Example:
              // private key at 1, public at 0 with a different modulus, duplicate at 2 with the
              // same one gives publicKeyIndex 2.
              if (duplicateIndex.intValue() < objects.size()
                      && privateKeyModulus.compareTo(((PKCS11Object) objects.elementAt(duplicateIndex.intValue())).getBigIntegerAttributeValue(PKCS11Constants.CKA_MODULUS)) == 0) {
                publicKeyIndex = duplicateIndex.intValue();
                publicKeyObject = objects.elementAt(publicKeyIndex);
                logger.debug(new StringBuilder().append("Public Key correctly found and configured. Index ").append(publicKeyIndex).toString());
                break;
              }
            }
          } else {
            logger.debug("Public Key is already good.");
          }
        }
        this.label = label;
        selectedObject = o;
        this.type = type;
        return;

      case 2:
        // The label comes from a key object only when no earlier add has set one.
        if (this.label == null) {
          this.label = label;
        }
        if (objects == null) {
          objects = new Vector();
        }
        // Only the first public key becomes publicKeyIndex. Later ones are recorded under the
        // position they are about to take, because size is read before addElement; public at 0,
        // private at 1, another public gives duplicate 2.
        if (publicKeyIndex >= 0) {
          if (duplicateIndexes == null) {
            duplicateIndexes = new Vector();
          }
          duplicateIndexes.addElement(new Integer(objects.size()));
          logger.debug("found multiple PubKey having same label/ID...");
        } else {
          publicKeyIndex = objects.size();
          publicKeyObject = o;
          logger.debug(new StringBuilder().
                  append("savePubKey index=").append(publicKeyIndex).toString());
        }
        objects.addElement(o);
        return;

      case 3:
        if (this.label == null) {
          this.label = label;
        }
        if (objects == null) {

          objects = new Vector();
        }
        // A second private key is still appended, but it marks the entry as type 9;
        // privateKeyIndex keeps pointing at the first.
        if (privateKeyIndex >= 0) {
          this.type = 9;
        } else {

          privateKeyIndex = objects.size();
          privateKeyObject = o;
          logger.debug(new StringBuilder().append("savePrvKey index=").append(privateKeyIndex).toString());
        }

        objects.addElement(o);
        return;

      case 4:

        this.label = label;
        extraObject = o;
        this.type = type;
        return;
    }
    // Reached by any type code other than 0 to 4.
    this.type = 9;
    if (objects == null) {
      objects = new Vector();
    }
    objects.addElement(o);
  }

  /**
   * Type -1 gives 8 with a private key, else 16. Type 0 gives 1. Type 1 gives 4 with a private
   * key, 16 with only a public key, else 2. Every other type gives 16.
   */
  final byte getObjectClass() {
    switch (type) {
      case -1:
        if (privateKeyIndex >= 0) {
          return 8;
        }
        return 16;

      case 0:
        return 1;

      case 1:
        if (privateKeyIndex >= 0) {
          return 4;
        }
        if (publicKeyIndex >= 0) {
          return 16;
        }
        return 2;
    }
    return 16;
  }

  final String getLabel() {
    return label;
  }

  final String getKeyId() {
    return keyId;
  }

  final Object getMainObject() {
    return mainObject;
  }

  final Object getSelectedObject() {
    return selectedObject;
  }

  final Object getExtraObject() {
    return extraObject;
  }

  /**
   * Returns the public key at publicKeyIndex: the first stored, or the duplicate that case 1
   * matched to the private key.
   */
  final Object getPublicKeyObject() {
    try {
      logger.debug(new StringBuilder().append("getPubKey index=").append(publicKeyIndex).toString());

      return this.publicKeyObject;
    } catch (Exception e) {
      logger.debug(e.getMessage(), e);
    }
    return null;
  }

  final Object getPrivateKeyObject() {
    try {
      logger.debug(new StringBuilder().append("getPrivKey index=").append(privateKeyIndex).toString());
      return this.privateKeyObject;
    } catch (Exception e) {
      logger.debug(e.getMessage(), e);
    }
    return null;
  }

  /**
   * Order is selected, extra, main, then the listed objects; null slots are skipped, so an empty
   * entry yields an empty array.
   */
  final Object[] getAllObjects() {
    List objectsList = new ArrayList();
    if (selectedObject != null) {
      objectsList.add(selectedObject);
    }
    if (extraObject != null) {
      objectsList.add(extraObject);
    }
    if (mainObject != null) {
      objectsList.add(mainObject);
    }
    if (objects != null) {
      objectsList.addAll(objects);
    }
    return objectsList.toArray(new Object[objectsList.size()]);
  }

  /**
   * Hands back the selected object and resets type to -1 and the certificate, which lets
   * setBase64Cert store again.
   */
  final Object releaseSelectedObject() {
    type = -1;
    Object tmp = selectedObject;
    selectedObject = null;
    base64Cert = null;
    return tmp;
  }

  final void setLabel(String label) {
    this.label = label;
  }

  final void setModule(PublicKey pPub) {
    logger.debug(new StringBuilder().append("***setting module ? PrvKey index=").append(privateKeyIndex).append(" PubKey index=").append(publicKeyIndex).toString());

    switch (type) {
      case -1:
      case 1:
      case 2:
      case 3:
        logger.debug("***set module ");
        return;

      default:
        logger.debug(new StringBuilder().append("***skip set module for type ").append(type).toString());
        return;
    }
  }

  final String getBase64Cert() {
    logger.debug("***getting b64cert");
    return base64Cert;
  }

  /**
   * Stores only while type is -1, 1, 2 or 3; after a type 0, 4 or 9 add the call is ignored until
   * releaseSelectedObject resets the type.
   */
  final void setBase64Cert(String pCert) {
    logger.debug(new StringBuilder().append("***setting b64cert ? PrvKey index=").append(privateKeyIndex).append(" PubKey index=").append(publicKeyIndex).toString());


    switch (type) {
      case -1:
      case 1:
      case 2:
      case 3:
        logger.debug("***set b64cert ");
        base64Cert = pCert;
        return;

      default:
        logger.debug(new StringBuilder().append("***skip set b64cert for type ").append(type).toString());
        return;

    }
  }
}
