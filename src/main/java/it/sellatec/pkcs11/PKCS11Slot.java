/*
 * Declares what a caller can do with one slot of a loaded PKCS#11 module: read slot, token and
 * mechanism information, initialise the token, and open or close sessions. Subclasses supply the
 * calls and report failures as CapiPKCS11Exception.
 */
package it.sellatec.pkcs11;

/**
 * One PKCS#11 slot of a loaded module; the native implementation is NativePKCS11Slot.
 */
public abstract class PKCS11Slot {

    protected PKCS11Slot() {
    }

    public abstract PKCS11SlotInfo getInfo() throws CapiPKCS11Exception;

    public abstract PKCS11TokenInfo getTokenInfo() throws CapiPKCS11Exception;

    public abstract String getTokenSN() throws CapiPKCS11Exception;

    public abstract long[] getMechanismList() throws CapiPKCS11Exception;

    public abstract PKCS11MechanismInfo getMechanismInfo(long mechanism) throws CapiPKCS11Exception;

    public abstract void initToken(String soPin, String label) throws CapiPKCS11Exception;

    /**
     * The test callers pass flags 6, which is the RW_SESSION and SERIAL_SESSION masks of
     * PKCS11SessionInfo together, with no notifyable and no application.
     */
    public abstract PKCS11Session openSession(long flags, PKCS11Notifyable notifyable, Object application)
            throws CapiPKCS11Exception;

    public abstract void closeAllSessions() throws CapiPKCS11Exception;
}
