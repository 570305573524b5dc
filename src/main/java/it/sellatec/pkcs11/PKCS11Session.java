/*
 * Abstract PKCS#11 session in which each method stands for one C_* call. Multi-part operations
 * follow the standard order: an Init call, then either the single-part call or several Update
 * calls closed by a Final call. Searches run findObjectsInit, then findObject, then
 * findObjectsFinal, as PData does. Templates are parallel arrays that pair attribute type codes
 * with values.
 */
package it.sellatec.pkcs11;

/**
 * One PKCS#11 session with the C_* operations as methods; the native implementation is
 * NativePKCS11Session.
 */
public abstract class PKCS11Session {

    protected PKCS11Session() {
    }

    public abstract PKCS11Slot getSlot();

    /**
     * PData closes in a finally block, so the session is released even when the search fails.
     */
    public abstract void close() throws CapiPKCS11Exception;

    public abstract PKCS11SessionInfo getInfo() throws CapiPKCS11Exception;

    public abstract byte[] getOperationState() throws CapiPKCS11Exception;

    public abstract void setOperationState(byte[] state, PKCS11Object encryptionKey, PKCS11Object authenticationKey)
            throws CapiPKCS11Exception;

    /**
     * Private objects are visible to searches only after a successful login; PData's public read
     * needs no login.
     */
    public abstract void login(boolean isSO, String pin) throws CapiPKCS11Exception;

    public abstract void logout() throws CapiPKCS11Exception;

    public abstract void initPIN(String pin) throws CapiPKCS11Exception;

    public abstract void setPIN(String oldPIN, String newPIN) throws CapiPKCS11Exception;

    /**
     * Begins an encryption that is then completed by encrypt, or by encryptUpdate calls followed
     * by encryptFinal.
     */
    public abstract void encryptInit(long mechanism, Object param, PKCS11Object key)
            throws CapiPKCS11Exception;

    public abstract int encrypt(byte[] data, int offset, int len, byte[] buffer, int bufferOffset, int maxLen)
            throws CapiPKCS11Exception;

    public abstract int encryptUpdate(byte[] data, int offset, int len, byte[] buffer, int bufferOffset)
            throws CapiPKCS11Exception;

    public abstract int encryptFinal(byte[] buffer, int bufferOffset) throws CapiPKCS11Exception;

    /**
     * Decryption follows the same pattern of Init, then the single-part call or Update calls and
     * Final.
     */
    public abstract void decryptInit(long mechanism, Object param, PKCS11Object key)
            throws CapiPKCS11Exception;

    public abstract int decrypt(byte[] data, int offset, int len, byte[] buffer, int bufferOffset, int maxLen)
            throws CapiPKCS11Exception;

    public abstract int decryptUpdate(byte[] data, int offset, int len, byte[] buffer, int bufferOffset)
            throws CapiPKCS11Exception;

    public abstract int decryptFinal(byte[] buffer, int bufferOffset) throws CapiPKCS11Exception;

    /**
     * Takes an int mechanism where encryptInit and signInit take a long. digestInit,
     * signRecoverInit, verifyInit, verifyRecoverInit and deriveKey all use int, so long mechanism
     * codes need a cast.
     */
    public abstract void digestInit(int mechanism, Object param) throws CapiPKCS11Exception;

    public abstract int digest(byte[] data, int offset, int len, byte[] buffer, int bufferOffset) throws CapiPKCS11Exception;

    public abstract void digestUpdate(byte[] data, int offset, int len) throws CapiPKCS11Exception;

    /**
     * Per PKCS#11, this mixes the value of a secret key into the running digest, between
     * digestInit and digestFinal.
     */
    public abstract void digestKey(PKCS11Object key) throws CapiPKCS11Exception;

    public abstract int digestFinal(byte[] buffer, int bufferOffset) throws CapiPKCS11Exception;

    /**
     * Begins a signature that is finished either by sign or by signUpdate calls and signFinal.
     */
    public abstract void signInit(long mechanism, Object param, PKCS11Object key) throws CapiPKCS11Exception;

    public abstract int sign(byte[] data, int offset, int len, byte[] dest, int destOffset)
            throws CapiPKCS11Exception;

    public abstract void signUpdate(byte[] data, int offset, int len) throws CapiPKCS11Exception;

    public abstract int signFinal(byte[] buffer, int bufferOffset) throws CapiPKCS11Exception;

    public abstract void signRecoverInit(int mechanism, Object param, PKCS11Object key)
            throws CapiPKCS11Exception;

    public abstract int signRecover(byte[] data, int offset, int len, byte[] buffer, int bufferOffset)
            throws CapiPKCS11Exception;

    /**
     * Verification mirrors signing: verify, or verifyUpdate calls plus verifyFinal.
     */
    public abstract void verifyInit(int mechanism, Object param, PKCS11Object key) throws CapiPKCS11Exception;

    public abstract boolean verify(byte[] data, int offset, int len, byte[] signature, int signatureOffset, int signatureLen)
            throws CapiPKCS11Exception;

    public abstract void verifyUpdate(byte[] data, int offset, int len) throws CapiPKCS11Exception;

    public abstract boolean verifyFinal(byte[] signature, int offset, int len) throws CapiPKCS11Exception;

    public abstract void verifyRecoverInit(int mechanism, Object param, PKCS11Object key)
            throws CapiPKCS11Exception;

    public abstract int verifyRecover(byte[] signature, int offset, int len, byte[] buffer, int bufferOffset)
            throws CapiPKCS11Exception;

    /**
     * The four dual-function updates advance two operations at once, so both operations must first
     * be started with their Init calls.
     */
    public abstract int digestEncryptUpdate(byte[] data, int offset, int len, byte[] buffer, int bufferOffset)
            throws CapiPKCS11Exception;

    public abstract int decryptDigestUpdate(byte[] data, int offset, int len, byte[] buffer, int bufferOffset)
            throws CapiPKCS11Exception;

    public abstract int signEncryptUpdate(byte[] data, int offset, int len, byte[] buffer, int bufferOffset)
            throws CapiPKCS11Exception;

    public abstract int decryptVerifyUpdate(byte[] data, int offset, int len, byte[] buffer, int bufferOffset)
            throws CapiPKCS11Exception;

    public abstract PKCS11Object generateKey(long mechanism, Object param, long[] templateTypes, Object[] templateValues)
            throws CapiPKCS11Exception;

    /**
     * The public key and the private key get separate templates.
     */
    public abstract PKCS11Object[] generateKeyPair(long mechanism, Object param, long[] publicTypes, Object[] publicValues, long[] privateTypes, Object[] privateValues)
            throws CapiPKCS11Exception;

    public abstract byte[] wrapKey(long mechanism, Object param, PKCS11Object wrappingKey, PKCS11Object key)
            throws CapiPKCS11Exception;

    public abstract PKCS11Object unwrapKey(long mechanism, PKCS11Object unwrappingKey, byte[] wrappedKey, long[] templateTypes, Object[] templateValues)
            throws CapiPKCS11Exception;

    /**
     * Unlike the other template calls, deriveKey takes its attribute types as int[].
     */
    public abstract PKCS11Object deriveKey(int mechanism, Object param, PKCS11Object baseKey, int[] templateTypes, Object[] templateValues)
            throws CapiPKCS11Exception;

    public abstract void seedRandom(byte[] seed, int offset, int len) throws CapiPKCS11Exception;

    /**
     * Fills len bytes of buffer, starting at offset, with random bytes from the token.
     */
    public abstract void generateRandom(byte[] buffer, int offset, int len) throws CapiPKCS11Exception;

    public abstract boolean getFunctionStatus() throws CapiPKCS11Exception;

    public abstract void cancelFunction() throws CapiPKCS11Exception;

    /**
     * Creates an object from a template, for example one with CKA_CLASS set to PKCS11Object.DATA.
     */
    public abstract PKCS11Object createObject(long[] templateTypes, Object[] templateValues)
            throws CapiPKCS11Exception;

    public abstract void installCertificate(byte[] certificate, long chainLength, String subject, String serialNumber, String ca, String label)
            throws CapiPKCS11Exception;

    /**
     * Only one search may be active per session, so findObjectsFinal must run before the next
     * findObjectsInit, as PKCS#11 requires.
     */
    public abstract void findObjectsInit(long[] templateTypes, Object[] templateValues)
            throws CapiPKCS11Exception;

    /**
     * PData treats an empty result array as no match.
     */
    public abstract PKCS11Object[] findObject() throws CapiPKCS11Exception;

    public abstract void findObjectsFinal() throws CapiPKCS11Exception;

    /**
     * Takes the old and new PIN as byte arrays, where setPIN takes Strings.
     */
    public abstract void setPINellips(byte[] oldPin, byte[] newPin) throws CapiPKCS11Exception;

    /**
     * Takes only the same boolean as login, with no PIN argument.
     */
    public abstract void loginAuthPath(boolean isSO) throws CapiPKCS11Exception;
}
