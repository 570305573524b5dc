package it.sellatec.pkcs11;

/**
 * Class allowing to store a PKCS#11 Mechanism Info.
 */
public class PKCS11MechanismInfo {

    /** flag indicating HW mechanism */
    public final static int HW               = 0x00000001;
    /** flag indicating the mechanism can encrypt */
    public final static int ENCRYPT          = 0x00000100;
    /** flag indicating the mechanism can decrypt */
    public final static int DECRYPT          = 0x00000200;
    /** flag indicating the mechanism can digest */
    public final static int DIGEST           = 0x00000400;
    /** flag indicating the mechanism can sign */
    public final static int SIGN             = 0x00000800;
    /** flag indicating the mechanism can sign recovered */
    public final static int SIGN_RECOVER     = 0x00001000;
    /** flag indicating the mechanism can verify */
    public final static int VERIFY           = 0x00002000;
    /** flag indicating the mechanism can recover verifications */
    public final static int VERIFY_RECOVER   = 0x00004000;
    /** flag indicating the mechanism can generate */
    public final static int GENERATE         = 0x00008000;
    /** flag indicating the mechanism can generate key pairs */
    public final static int GENERATE_KEY_PAIR= 0x00010000;
    /** flag indicating the mechanism can wrap */
    public final static int WRAP             = 0x00020000;
    /** flag indicating the mechanism can unwrap */
    public final static int UNWRAP           = 0x00040000;
    /** flag indicating the mechanism can derive */
    public final static int DERIVE           = 0x00080000;
    /** flag indicating private proprietary mechanisms */
    public final static int EXTENSION        = 0x80000000;

    /**
     * Paired by index with flagNames; both arrays must keep the same length and order.
     */
    private static int [] flagValues = {
        HW,
        ENCRYPT,
        DECRYPT,
        DIGEST,
        SIGN,
        SIGN_RECOVER,
        VERIFY,
        VERIFY_RECOVER,
        GENERATE,
        GENERATE_KEY_PAIR,
        WRAP,
        UNWRAP,
        DERIVE,
        EXTENSION
    };

    private static String [] flagNames = {
        "HW",
        "ENCRYPT",
        "DECRYPT",
        "DIGEST",
        "SIGN",
        "SIGN_RECOVER",
        "VERIFY",
        "VERIFY_RECOVER",
        "GENERATE",
        "GENERATE_KEY_PAIR",
        "WRAP",
        "UNWRAP",
        "DERIVE",
        "EXTENSION"
    };

    private long minKeySize;
    private long maxKeySize;
    private long flags;

    /**
     * Values are stored as given, with no check that minKeySize is at most maxKeySize.
     */
    public PKCS11MechanismInfo(long minKeySize, long maxKeySize, long flags) {
        this.minKeySize = minKeySize;
        this.maxKeySize = maxKeySize;
        this.flags = flags;
    }

    /** The minimum key size supported by the token */
    public long minKeySize() {
        return minKeySize;
    }

    /** The maximum key size supported by the token */
    public long maxKeySize() {
        return maxKeySize;
    }

    /** flags specifying mechanism capabilities */
    public long flags() {
        return flags;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("minKeySize=").append(minKeySize);
        sb.append(", maxKeySize=").append(maxKeySize);
        sb.append(", flags=").append(flagsToString("|"));
        return sb.toString();
    }

    /**
     * Convert the flags to a string using a specified separator.
     *
     * @return the string
     */
     public String flagsToString(String sep) {
        // The cast keeps only the low 32 bits of flags. EXTENSION (0x80000000) therefore becomes a
        // negative int: flags 0x80000100L casts to an int with both EXTENSION and ENCRYPT set. Any
        // bit above bit 31 is dropped.
        return PKCS11.flagsToString((int) flags, flagValues, flagNames, sep);
    }
}
