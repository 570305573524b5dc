/*
 * Adapts the session interface to a native PKCS#11 module. Most operations reach the module's
 * wrapper through slot.getPkcs11() and call the matching C_ function with the stored sessionID,
 * rewrapping any exception as CapiPKCS11Exception. Key and object handles come back as
 * NativePKCS11Object instances built with this session, and incoming keys are cast to
 * NativePKCS11Object to recover their objectID. Encrypt and decrypt use wrapper methods picked by
 * reflection in the static initializer, which accepts either of two C_Encrypt/C_Decrypt
 * signatures. PIN and token-parameter calls go to a separate extra function table that reports
 * failures as numeric return codes, and operations with no native backing throw
 * UnsupportedOperationException.
 */
package it.sellatec.pkcs11.nat;

import com.sun.jna.ptr.LongByReference;

import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11SessionInfo;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.Pkcs11ExceptionUtils;
import it.ralvanex.ca.utils.Arrays;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class NativePKCS11Session extends PKCS11Session {

  protected NativePKCS11Slot slot;
  /**
   * Handle of the open session in the native module, passed to every native call; setSessionID
   * lets code in this package rebind this object to a different handle without creating a new
   * session.
   */
  protected long             sessionID;

  /**
   * Resolved once when the class loads. For each operation at most one of the pair is non-null,
   * because the seven-argument form is tried first and the handle form is looked up only when that
   * one is missing.
   */
  private static final Method encryptMethod;
  private static Method encryptHandleMethod;
  private static final Method decryptMethod;
  private static Method decryptHandleMethod;

  /**
   * Returns null instead of throwing when the public method is absent or the lookup fails for any
   * reason, so the static initializer can probe several signatures without breaking class loading.
   */
  private static Method findMethod(Class<?> clazz, String methodName, Class<?>... argTypes) {
    try {
      return clazz.getMethod(methodName, argTypes);
    } catch (Throwable t) {
      return null;
    }
  }

  static {
    Class<?> pkcs11Class = PKCS11.class;
    decryptMethod = findMethod(pkcs11Class, "C_Decrypt", long.class, byte[].class, int.class, int.class, byte[].class,
        int.class, int.class);
    encryptMethod = findMethod(pkcs11Class, "C_Encrypt", long.class, byte[].class, int.class, int.class, byte[].class,
        int.class, int.class);
    // The nine-argument form takes an extra long before the input array and another before the
    // output array; encrypt and decrypt pass 0 for both.
    if (decryptMethod == null) {
      decryptHandleMethod = findMethod(pkcs11Class, "C_Decrypt", long.class, long.class, byte[].class, int.class,
          int.class, long.class, byte[].class, int.class, int.class);
    } else
      decryptHandleMethod = null;
    if (encryptMethod == null) {
      encryptHandleMethod = findMethod(pkcs11Class, "C_Encrypt", long.class, long.class, byte[].class, int.class,
          int.class, long.class, byte[].class, int.class, int.class);
    } else
      encryptHandleMethod = null;
  }

  protected NativePKCS11Session(NativePKCS11Slot slot, long sessionID) {
    this.slot = slot;
    this.sessionID = sessionID;
  }

  final void setSessionID(long sessionID) {
    this.sessionID = sessionID;
  }

  @Override
  public PKCS11Slot getSlot() {
    return slot;
  }

  @Override
  public void close() throws CapiPKCS11Exception {
    // Any failure from the wrapper, checked or runtime, is rethrown with its message as
    // CapiPKCS11Exception; the other wrapper-backed methods follow the same pattern.
    try {
      slot.getPkcs11().getWrapper().C_CloseSession(sessionID);
    } catch (Exception e) {
      throw new CapiPKCS11Exception(e.getMessage(), e);
    }
  }

  @Override
  public PKCS11SessionInfo getInfo() throws CapiPKCS11Exception {
    try {
      // Only state, flags and device error are copied into PKCS11SessionInfo; no other field of
      // the native structure is carried over.
      CK_SESSION_INFO sessionInfo = slot.getPkcs11().getWrapper().C_GetSessionInfo(sessionID);

      return new PKCS11SessionInfo(sessionInfo.state, sessionInfo.flags, sessionInfo.ulDeviceError);
    } catch (Exception e) {
      throw new CapiPKCS11Exception(e.getMessage(), e);
    }
  }

  @Override
  public byte[] getOperationState() throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setOperationState(byte[] state, PKCS11Object encryptionKey, PKCS11Object authenticationKey) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public void login(boolean isSO, String pin) throws CapiPKCS11Exception {
    try {
      // Chooses security-officer or normal-user login. A null pin fails in toCharArray with
      // NullPointerException, which the catch turns into CapiPKCS11Exception.
      long userType = isSO ? PKCS11Constants.CKU_SO : PKCS11Constants.CKU_USER;

      slot.getPkcs11().getWrapper().C_Login(sessionID, userType, pin.toCharArray());
    } catch (Exception e) {
      throw new CapiPKCS11Exception(e.getMessage(), e);
    }
  }

  public void loginContextSpecific(String pin) throws CapiPKCS11Exception {
    try {
      // Passes the fixed user type 2 instead of the SO or USER constants used by login; otherwise
      // it behaves like login, including on a null pin.
      long userType = 2;

      slot.getPkcs11().getWrapper().C_Login(sessionID, userType, pin.toCharArray());
    } catch (Exception e) {
      throw new CapiPKCS11Exception(e.getMessage(), e);
    }
  }

  @Override
  public void logout() throws CapiPKCS11Exception {
    try {
      slot.getPkcs11().getWrapper().C_Logout(sessionID);
    } catch (Exception e) {
      throw new CapiPKCS11Exception(e.getMessage(), e);
    }
  }

  @Override
  public void initPIN(String pin) throws CapiPKCS11Exception {
    long err;
    // Uses the extra function table, so errors come back as a return code: zero is success and any
    // other value becomes CapiPKCS11Exception carrying that code. A null pin throws
    // NullPointerException here, which is not rewrapped. The PIN is sent as default-charset bytes
    // with their byte length.
    if ((err = slot.getPkcs11().getExtraFunctionPointer().initPIN(sessionID, pin.getBytes(), pin.getBytes().length)) != 0)
      throw new CapiPKCS11Exception(err);
  }

  @Override
  public void setPIN(String oldPIN, String newPIN) throws CapiPKCS11Exception {
    long err;
    // Same return-code rule as initPIN. Lengths are byte counts after default-charset encoding, so
    // for non-ASCII PINs they can differ from the string lengths.
    if ((err = slot.getPkcs11().getExtraFunctionPointer().setPIN(sessionID, oldPIN.getBytes(), oldPIN.getBytes().length,
        newPIN.getBytes(), newPIN.getBytes().length)) != 0)
      throw new CapiPKCS11Exception(err);
  }

  @Override
  public void encryptInit(long mechanism, Object param, PKCS11Object key) throws CapiPKCS11Exception {
    try {
      // Only the mechanism code reaches the token; param is not passed on. The key must be a
      // NativePKCS11Object, otherwise the cast throws ClassCastException, which the catch rewraps.
      CK_MECHANISM mech = new CK_MECHANISM(mechanism);
      slot.getPkcs11().getWrapper().C_EncryptInit(sessionID, mech, ((NativePKCS11Object) key).objectID);
    } catch (Exception e) {
      throw new CapiPKCS11Exception(e.getMessage(), e);
    }
  }

  @Override
  public int encrypt(byte[] data, int offset, int len, byte[] buffer, int bufferOffset, int maxLen)
      throws CapiPKCS11Exception {
    try {
      // Calls whichever C_Encrypt signature the static initializer found and returns the number of
      // bytes written into buffer from bufferOffset. For the handle form the data, offsets and
      // buffer are passed unchanged, with 0 for both extra longs. encryptInit must have been
      // called on this session first.
      if (encryptMethod != null)
        return (Integer) encryptMethod.invoke(slot.getPkcs11().getWrapper(), sessionID, data, offset, len, buffer,
            bufferOffset, maxLen);
      else
        return (Integer) encryptHandleMethod.invoke(slot.getPkcs11().getWrapper(), sessionID, 0, data, offset, len, 0,
            buffer, bufferOffset, maxLen);
    } catch (InvocationTargetException ite) {
      // Errors raised inside the native call arrive wrapped in InvocationTargetException and are
      // rethrown as an unchecked RuntimeException, not as CapiPKCS11Exception, so a caller
      // catching only the declared exception will not catch them.
      throw new RuntimeException(ite);
    } catch (IllegalAccessException iae) {
      throw new RuntimeException(iae);
    }
  }

  @Override
  public int encryptUpdate(byte[] data, int offset, int len, byte[] buffer, int bufferOffset) throws CapiPKCS11Exception {
    // Only single-part encryption is backed here; the multi-part calls throw
    // UnsupportedOperationException, which is unchecked and outside the declared exception.
    throw new UnsupportedOperationException();
  }

  @Override
  public int encryptFinal(byte[] buffer, int bufferOffset) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public void decryptInit(long mechanism, Object param, PKCS11Object key) throws CapiPKCS11Exception {
    try {
      CK_MECHANISM mech = new CK_MECHANISM(mechanism);
      // Mirrors encryptInit: only the mechanism code is passed, and the key must be a
      // NativePKCS11Object.
      slot.getPkcs11().getWrapper().C_DecryptInit(sessionID, mech, ((NativePKCS11Object) key).objectID);
    } catch (Exception e) {
      throw new CapiPKCS11Exception(e.getMessage(), e);
    }
  }

  @Override
  public int decrypt(byte[] data, int offset, int len, byte[] buffer, int bufferOffset, int maxLen)
      throws CapiPKCS11Exception {
    try {
      // Same signature choice and unchecked error wrapping as encrypt, using the C_Decrypt pair
      // instead.
      if (decryptMethod != null)
        return (Integer) decryptMethod.invoke(slot.getPkcs11().getWrapper(), sessionID, data, offset, len, buffer,
            bufferOffset, maxLen);
      else
        return (Integer) decryptHandleMethod.invoke(slot.getPkcs11().getWrapper(), sessionID, 0, data, offset, len, 0,
            buffer, bufferOffset, maxLen);
    } catch (InvocationTargetException ite) {
      throw new RuntimeException(ite);
    } catch (IllegalAccessException iae) {
      throw new RuntimeException(iae);
    }
  }

  @Override
  public int decryptUpdate(byte[] data, int offset, int len, byte[] buffer, int bufferOffset) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public int decryptFinal(byte[] buffer, int bufferOffset) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public void digestInit(int mechanism, Object param) throws CapiPKCS11Exception {
    // Digest operations are not backed by this class; each digest call throws
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public int digest(byte[] data, int offset, int len, byte[] buffer, int bufferOffset) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public void digestUpdate(byte[] data, int offset, int len) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public void digestKey(PKCS11Object key) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public int digestFinal(byte[] buffer, int bufferOffset) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public void signInit(long mechanism, Object param, PKCS11Object key) throws CapiPKCS11Exception {
    try {
      CK_MECHANISM mech = new CK_MECHANISM(mechanism);
      // Like encryptInit, only the mechanism code is sent and param is not passed on; sign must
      // follow on this same session.
      slot.getPkcs11().getWrapper().C_SignInit(sessionID, mech, ((NativePKCS11Object) key).objectID);
    } catch (Exception e) {
      throw new CapiPKCS11Exception(e.getMessage(), e);
    }
  }

  @Override
  public int sign(byte[] data, int offset, int len, byte[] dest, int destOffset) throws CapiPKCS11Exception {
    try {
      byte[] subData = Arrays.copyOfRange(data, offset, len);
      // The selected bytes are signed in one C_Sign call, and the wrapper returns the whole
      // signature as a new array.
      byte[] result = slot.getPkcs11().getWrapper().C_Sign(sessionID, subData);

      // Check for buffer too small case
      if (result.length > dest.length - destOffset)
        return -1;

      if (dest.length - destOffset >= 0) {
        System.arraycopy(result, 0, dest, destOffset, result.length);
      }

      // Returns the signature length on success. Example: with a 300-byte dest and destOffset 100
      // there are 200 bytes free, so a 256-byte signature makes the size check return -1 and
      // nothing is copied, while a 128-byte signature is copied to dest[100..227] and 128 is
      // returned.
      return result.length;
    } catch (Exception e) {
      throw new CapiPKCS11Exception(e.getMessage(), e);
    }
  }

  @Override
  public void signUpdate(byte[] data, int offset, int len) throws CapiPKCS11Exception {
    // Multi-part and recover signing are not backed; these calls throw
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public int signFinal(byte[] buffer, int bufferOffset) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public void signRecoverInit(int mechanism, Object param, PKCS11Object key) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public int signRecover(byte[] data, int offset, int len, byte[] buffer, int bufferOffset) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public void verifyInit(int mechanism, Object param, PKCS11Object key) throws CapiPKCS11Exception {
    // Verification is not backed here; each verify and verify-recover call throws
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean verify(byte[] data, int offset, int len, byte[] signature, int signatureOffset, int signatureLen) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public void verifyUpdate(byte[] data, int offset, int len) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean verifyFinal(byte[] signature, int offset, int len) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public void verifyRecoverInit(int mechanism, Object param, PKCS11Object key) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public int verifyRecover(byte[] signature, int offset, int len, byte[] buffer, int bufferOffset) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public int digestEncryptUpdate(byte[] data, int offset, int len, byte[] buffer, int bufferOffset) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public int decryptDigestUpdate(byte[] data, int offset, int len, byte[] buffer, int bufferOffset) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public int signEncryptUpdate(byte[] data, int offset, int len, byte[] buffer, int bufferOffset) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public int decryptVerifyUpdate(byte[] data, int offset, int len, byte[] buffer, int bufferOffset) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public PKCS11Object generateKey(long mechanism, Object param, long[] templateTypes, Object[] templateValues)
      throws CapiPKCS11Exception {
    try {
      CK_MECHANISM mech = new CK_MECHANISM(mechanism);
      // Builds the template pairwise from the two arrays. templateValues must be at least as long
      // as templateTypes, or the loop throws ArrayIndexOutOfBoundsException, which the catch
      // rewraps; extra values are ignored.
      CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[templateTypes.length];
      for (int i = 0; i < templateTypes.length; i++) {
        template[i] = new CK_ATTRIBUTE(templateTypes[i], templateValues[i]);
      }
      long keyID = slot.getPkcs11().getWrapper().C_GenerateKey(sessionID, mech, template);
      return new NativePKCS11Object(this, keyID);
    } catch (Exception e) {
      throw new CapiPKCS11Exception(e.getMessage(), e);
    }
  }

  @Override
  public PKCS11Object[] generateKeyPair(long mechanism, Object param, long[] publicTypes, Object[] publicValues,
      long[] privateTypes, Object[] privateValues) throws CapiPKCS11Exception {
    try {
      CK_MECHANISM mech = new CK_MECHANISM(mechanism);
      CK_ATTRIBUTE[] publicTemplate = new CK_ATTRIBUTE[publicTypes.length];
      for (int i = 0; i < publicTypes.length; i++) {
        publicTemplate[i] = new CK_ATTRIBUTE(publicTypes[i], publicValues[i]);
      }
      CK_ATTRIBUTE[] privateTemplate = new CK_ATTRIBUTE[privateTypes.length];
      for (int i = 0; i < privateTypes.length; i++) {
        privateTemplate[i] = new CK_ATTRIBUTE(privateTypes[i], privateValues[i]);
      }
      // Each handle the wrapper returns becomes one NativePKCS11Object, in the order the wrapper
      // returns them.
      long[] keyIDs = slot.getPkcs11().getWrapper().C_GenerateKeyPair(sessionID, mech, publicTemplate, privateTemplate);
      PKCS11Object[] result = new PKCS11Object[keyIDs.length];
      for (int i = 0; i < keyIDs.length; i++) {
        result[i] = new NativePKCS11Object(this, keyIDs[i]);
      }
      return result;
    } catch (Exception e) {
      throw new CapiPKCS11Exception(e.getMessage(), e);
    }
  }

  @Override
  public byte[] wrapKey(long mechanism, Object param, PKCS11Object wrappingKey, PKCS11Object key)
      throws CapiPKCS11Exception {
    try {
      CK_MECHANISM mech = new CK_MECHANISM(mechanism);
      // Returns the wrapped key bytes straight from the wrapper. Both keys must be
      // NativePKCS11Object, and param is not passed on.
      return slot.getPkcs11().getWrapper().C_WrapKey(sessionID, mech, ((NativePKCS11Object) wrappingKey).objectID,
          ((NativePKCS11Object) key).objectID);
    } catch (Exception e) {
      throw new CapiPKCS11Exception(e.getMessage(), e);
    }
  }

  @Override
  public PKCS11Object unwrapKey(long mechanism, PKCS11Object unwrappingKey, byte[] wrappedKey, long[] templateTypes,
      Object[] templateValues) throws CapiPKCS11Exception {
    try {
      CK_MECHANISM mech = new CK_MECHANISM(mechanism);
      CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[templateTypes.length];
      for (int i = 0; i < templateTypes.length; i++) {
        template[i] = new CK_ATTRIBUTE(templateTypes[i], templateValues[i]);
      }
      // The new key gets its attributes from the template built above and is returned as an object
      // bound to this session.
      long keyID = slot.getPkcs11().getWrapper().C_UnwrapKey(sessionID, mech, ((NativePKCS11Object) unwrappingKey).objectID, wrappedKey, template);
      return new NativePKCS11Object(this, keyID);
    } catch (Exception e) {
      throw new CapiPKCS11Exception(e.getMessage(), e);
    }
  }

  @Override
  public PKCS11Object deriveKey(int mechanism, Object param, PKCS11Object baseKey, int[] templateTypes, Object[] templateValues) throws
      CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public void seedRandom(byte[] seed, int offset, int len) throws CapiPKCS11Exception {
    // Random-number operations are not backed here and throw UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public void generateRandom(byte[] buffer, int offset, int len) throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean getFunctionStatus() throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public void cancelFunction() throws CapiPKCS11Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public PKCS11Object createObject(long[] templateTypes, Object[] templateValues) throws CapiPKCS11Exception {
    try {
      CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[templateTypes.length];
      for (int i = 0; i < templateTypes.length; i++) {
        template[i] = new CK_ATTRIBUTE(templateTypes[i], templateValues[i]);
      }
      // Same pairwise template rule as generateKey; the handle of the created object is returned
      // wrapped in a NativePKCS11Object.
      long objectID = slot.getPkcs11().getWrapper().C_CreateObject(sessionID,
          template);
      return new NativePKCS11Object(this, objectID);
    } catch (Exception e) {
      throw new CapiPKCS11Exception(e.getMessage(), e);
    }
  }

  @Override
  public void installCertificate(byte[] certificate, long chainLength, String subject, String serialNumber,
      String ca, String label) throws CapiPKCS11Exception {
    try {
      // Creates a certificate object from a fixed eight-attribute template. The certificate bytes
      // go in unchanged, while label, subject, serial number and issuer are passed as char arrays
      // of the given strings. A null string throws NullPointerException, which the catch rewraps.
      // The created handle is not returned.
      CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[]{
          new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE),
          new CK_ATTRIBUTE(PKCS11Constants.CKA_CERTIFICATE_TYPE, PKCS11Constants.CKC_X_509),
          // vendor-defined attribute carrying the slot ID
          new CK_ATTRIBUTE(2147491840L, slot.slotID),
          new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE, certificate),
          new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label.toCharArray()),
          new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT, subject.toCharArray()),
          new CK_ATTRIBUTE(PKCS11Constants.CKA_SERIAL_NUMBER, serialNumber.toCharArray()),
          new CK_ATTRIBUTE(PKCS11Constants.CKA_ISSUER, ca.toCharArray())
      };
      slot.getPkcs11().getWrapper().C_CreateObject(sessionID, template);
    } catch (Exception e) {
      throw new CapiPKCS11Exception(e.getMessage(), e);
    }
  }

  @Override
  public void findObjectsInit(long[] templateTypes, Object[] templateValues) throws CapiPKCS11Exception {
    try {
      CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[templateTypes.length];
      for (int i = 0; i < templateTypes.length; i++) {
        template[i] = new CK_ATTRIBUTE(templateTypes[i], templateValues[i]);
      }
      // Starts a search on this session. findObject and then findObjectsFinal must follow on the
      // same session, because PKCS#11 allows only one active search per session.
      slot.getPkcs11().getWrapper().C_FindObjectsInit(sessionID, template);
    } catch (Exception e) {
      throw new CapiPKCS11Exception(e.getMessage(), e);
    }
  }

  @Override
  public PKCS11Object[] findObject() throws CapiPKCS11Exception {
    try {
      List<Long> foundObjectIDs = new ArrayList<>();
      long[] res;
      do {
        // Reads handles in batches of up to 128 and keeps going while a batch comes back full. For
        // example, 300 matches arrive as 128, 128 and 44, while exactly 256 matches need a third
        // call that returns an empty batch.
        res = slot.getPkcs11().getWrapper().C_FindObjects(sessionID, 128L);
        for (long l : res) {
          foundObjectIDs.add(l);
        }
      }
      while (res.length == 128);
      // Builds an object for each collected handle, keeping the order the token returned them; no
      // matches give an empty array.
      NativePKCS11Object[] objects = new NativePKCS11Object[foundObjectIDs.size()];
      for (int i = 0; i < foundObjectIDs.size(); i++) {
        objects[i] = new NativePKCS11Object(this, foundObjectIDs.get(i));
      }
      return objects;
    } catch (Exception e) {
      throw new CapiPKCS11Exception(e.getMessage(), e);
    }
  }

  @Override
  public void findObjectsFinal() throws CapiPKCS11Exception {
    try {
      // Ends the search begun by findObjectsInit; a new findObjectsInit can be issued on this
      // session only after this call.
      slot.getPkcs11().getWrapper().C_FindObjectsFinal(sessionID);
    } catch (Exception e) {
      throw new CapiPKCS11Exception(e.getMessage(), e);
    }
  }

  @Override
  public void setPINellips(byte[] oldPin, byte[] newPin) throws CapiPKCS11Exception {
    long err;
    // Byte-array form of setPIN: the arrays are sent as given, with no charset conversion, through
    // the same extra-table call and the same return-code check.
    if ((err = slot.getPkcs11().getExtraFunctionPointer().setPIN(sessionID, oldPin, oldPin.length, newPin, newPin.length)) != 0)
      throw new CapiPKCS11Exception(err);
  }

  @Override
  public void loginAuthPath(boolean isSO) throws CapiPKCS11Exception {
    try {
      long userType = isSO ? PKCS11Constants.CKU_SO : PKCS11Constants.CKU_USER;
      // Passes a zero-length PIN to C_Login instead of a value from the caller; whether the login
      // succeeds then depends on the token.
      char[] pin = new char[0];

      slot.getPkcs11().getWrapper().C_Login(sessionID, userType, pin);
    } catch (Exception e) {
      throw new CapiPKCS11Exception(e.getMessage(), e);
    }
  }

  /**
   * Initializes the PIN on an Athena middleware. When <tt>oldPIN</tt> is <tt>null</tt>
   * no old PIN is passed to the middleware.
   *
   * @param oldPIN the old PIN, or <tt>null</tt>
   * @param newPIN the new PIN
   * @param check  passed through to the middleware
   * @param copy   passed through to the middleware
   * @throws CapiPKCS11Exception if the middleware is not Athena or on error
   */
  public void initPIN4(String oldPIN, String newPIN, byte check, byte copy) throws CapiPKCS11Exception {
    // The middleware check comes first, so on any other module no native call is made.
    if (!slot.getPkcs11().isMiddlewareAthena()) {
      throw new CapiPKCS11Exception(Pkcs11ExceptionUtils.FUNCTION_NOT_SUPPORTED);
    }

    long err;

    // A null oldPIN is sent as a null pointer with length 0; otherwise both PINs go as
    // default-charset bytes. check and copy are forwarded unchanged. A null newPIN throws
    // NullPointerException, which is not rewrapped.
    if (oldPIN == null)
      err = slot.getPkcs11().getExtraFunctionPointer().initPIN4WithFlags(sessionID, null, 0, newPIN.getBytes(), newPIN.getBytes().length, check, copy);
    else
      err = slot.getPkcs11().getExtraFunctionPointer().initPIN4WithFlags(sessionID, oldPIN.getBytes(), oldPIN.getBytes().length, newPIN.getBytes(), newPIN.getBytes().length, check, copy);

    if (err != 0L)
      throw new CapiPKCS11Exception(err);
  }

  private boolean isDspinuseguiSupported() {
    LongByReference pulSize = new LongByReference();

    try {
      // Probes support by asking only for the size of the dspinusegui parameter, with a null
      // buffer and the size written to pulSize; a zero return means supported. The length 11 is
      // the byte length of that literal. Any Throwable, including a missing native entry point,
      // counts as unsupported instead of propagating.
      if (slot.getPkcs11().getExtraFunctionPointer().getTokenParam(sessionID, "dspinusegui".getBytes(), 11, null, pulSize) == 0L) {
        return true;
      } else
        return false;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Initializes the PIN. Requires the "dspinusegui" token parameter to be readable.
   *
   * @param oldPIN the old PIN
   * @param newPIN the new PIN
   * @throws CapiPKCS11Exception if the function is not supported or on error
   */
  public void initPIN4Bit(String oldPIN, String newPIN) throws CapiPKCS11Exception {
    // The support probe runs before every call, so an unsupported module fails with
    // FUNCTION_NOT_SUPPORTED and the native entry is never reached.
    if (!isDspinuseguiSupported())
      throw new CapiPKCS11Exception(Pkcs11ExceptionUtils.FUNCTION_NOT_SUPPORTED);

    long err;

    // Unlike initPIN4, oldPIN is required here; a null value throws NullPointerException before
    // the native call.
    err = slot.getPkcs11().getExtraFunctionPointer().initPIN4(sessionID, oldPIN.getBytes(), oldPIN.getBytes().length, newPIN.getBytes(), newPIN.getBytes().length);

    if (err != 0L)
      throw new CapiPKCS11Exception(err);
  }

  /**
   * Changes the PIN. Requires the "dspinusegui" token parameter to be readable.
   *
   * @param oldPIN the old PIN
   * @param newPIN the new PIN
   * @throws CapiPKCS11Exception if the function is not supported or on error
   */
  public void setPIN4(String oldPIN, String newPIN) throws CapiPKCS11Exception {
    if (!isDspinuseguiSupported())
      throw new CapiPKCS11Exception(Pkcs11ExceptionUtils.FUNCTION_NOT_SUPPORTED);

    long err;

    // Same gate and return-code rule as initPIN4Bit, but calls the module's setPIN4 entry instead.
    err = slot.getPkcs11().getExtraFunctionPointer().setPIN4(sessionID, oldPIN.getBytes(), oldPIN.getBytes().length, newPIN.getBytes(), newPIN.getBytes().length);

    if (err != 0L)
      throw new CapiPKCS11Exception(err);
  }

  /**
   * Reads a token parameter.
   *
   * @param id the parameter ID
   * @return the parameter value
   * @throws CapiPKCS11Exception if the function is not supported or on error
   */
  public String getTokenParam(String id) throws CapiPKCS11Exception {
    long err;
    LongByReference pulSize = new LongByReference();

    // The probe always checks dspinusegui, whatever id names, so every read depends on that one
    // parameter being readable.
    if (!isDspinuseguiSupported()) {
      throw new CapiPKCS11Exception(Pkcs11ExceptionUtils.FUNCTION_NOT_SUPPORTED);
    }

    // first call retrieves the size, second call fills the buffer
    if ((err = slot.getPkcs11().getExtraFunctionPointer().getTokenParam(sessionID, id.getBytes(), id.getBytes().length, null, pulSize)) != 0L)
      throw new CapiPKCS11Exception(err);

    // The buffer is sized from the length reported by the first call. For a reported size of 16,
    // the second call gets a 16-byte buffer, and pulSize is passed again so the module can update
    // it.
    byte[] buf = new byte[(int)pulSize.getValue()];

    if ((err = slot.getPkcs11().getExtraFunctionPointer().getTokenParam(sessionID, id.getBytes(), id.getBytes().length, buf, pulSize)) != 0L)
      throw new CapiPKCS11Exception(err);

    // The whole buffer is decoded with the platform default charset.
    return new String(buf);
  }

  /**
   * Sets a token parameter.
   *
   * @param id the parameter ID
   * @param content the content to set
   * @throws CapiPKCS11Exception if the function is not supported or on error
   */
  public void setTokenParam(String id, String content) throws CapiPKCS11Exception {
    if (!isDspinuseguiSupported())
      throw new CapiPKCS11Exception(Pkcs11ExceptionUtils.FUNCTION_NOT_SUPPORTED);

    long err;
    // Same support gate as getTokenParam. id and content are sent as default-charset bytes with
    // their byte lengths, and a nonzero return code becomes CapiPKCS11Exception.
    if ((err = slot.getPkcs11().getExtraFunctionPointer().setTokenParam(sessionID, id.getBytes(), id.getBytes().length, content.getBytes(), content.getBytes().length)) != 0L)
      throw new CapiPKCS11Exception(err);
  }

  /**
   * Package-private access to the slot's native module, the same object every method here reaches
   * through slot.getPkcs11().
   */
  final NativePKCS11 getNativePKCS11() {
    return this.slot.getPkcs11();
  }
}
