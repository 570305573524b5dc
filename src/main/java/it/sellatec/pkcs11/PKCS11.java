package it.sellatec.pkcs11;

public abstract class PKCS11 {

    protected PKCS11() {
    }

    public abstract String getBridgeVersion();

    public abstract PKCS11Info getInfo() throws CapiPKCS11Exception;

    public abstract PKCS11Slot[] getSlotList(boolean tokenPresent) throws CapiPKCS11Exception;

    public PKCS11Slot getFirstTokenSlot() throws CapiPKCS11Exception {
        return getFirstTokenSlot(true);
    }

    /**
     * Returns null rather than throwing when no slot is listed.
     */
    public PKCS11Slot getFirstTokenSlot(boolean tokenPresent)
            throws CapiPKCS11Exception {
        PKCS11Slot[] slots = getSlotList(tokenPresent);
        if (slots.length > 0) {
            return slots[0];
        }
        return null;
    }

    public abstract PKCS11Slot waitForSlotEvent(boolean dontBlock) throws CapiPKCS11Exception;

    /**
     * A checked exception from getInfo is rethrown unchecked, so toString can throw a
     * RuntimeException.
     */
    @Override
    public String toString() {
        try {
            return this.getInfo().toString();
        } catch (CapiPKCS11Exception ex) {
            throw new RuntimeException(ex.toString() + " code: " + ex.getErrorCode());
        }
    }

    /* helper methods */
    /**
     * Convert a flags value into a human-readable String.
     *
     * @param flags
     *            Flag bit mask to convert
     * @param flagValues
     *            int[] that contains the flag values
     * @param flagNames
     *            String[] that contains the names for the flag values,
     *            at the same positions as flagValues
     * @param separator
     *            Separator string between decoded flag values
     * @return Encoded flag string
     */
    static String flagsToString(int flags, int[] flagValues, String[] flagNames, String separator) {
        StringBuffer str = new StringBuffer(64);
        String sep = "";
        for (int bit = 0; bit < flagValues.length; bit++) {
            int flag = flagValues[bit];
            if ((flags & flag) != 0) {
                str.append(sep).append(flagNames[bit]);
                flags &= ~flag;
                sep = separator;
            }
        }
        if (flags != 0) {
            str.append(sep).append("0x").append(Integer.toString(flags, 16));
        }
        return str.toString();
    }
}
