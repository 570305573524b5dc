/*
 * Holds a fixed snapshot of a token's identity strings, flag bits, session and PIN limits, memory
 * sizes, versions and an optional time string, all set by the constructor. toString builds a
 * multi-line report. The flags go through the shared formatter in PKCS11 with the name table
 * below. Numeric fields pass through formatLimit or formatCount, so the two sentinel values print
 * as names instead of numbers.
 */
package it.sellatec.pkcs11;

import sun.security.pkcs11.wrapper.CK_VERSION;

public class PKCS11TokenInfo{

	/**
	 * Single-bit masks, each a distinct power of two, so one flags value can carry any mix of
	 * them.
	 */
	public static final int		RNG							= 1;
	public static final int		WRITE_PROTECTED				= 2;
	public static final int		LOGIN_REQUIRED				= 4;
	public static final int		USER_PIN_INITIALIZED		= 8;
	public static final int		EXCLUSIVE_EXISTS			= 16;
	public static final int		RESTORE_KEY_NOT_NEEDED		= 32;
	public static final int		CLOCK_ON_TOKEN				= 64;
	public static final int		SUPPORTS_PARALLEL			= 128;
	public static final int		PROTECTED_AUTHENTICATION_PATH	= 256;
	public static final int		DUAL_CRYPTO_OPERATIONS		= 512;
	/**
	 * These are sentinel values for numeric fields, not flag bits, so they are left out of
	 * flagValues; formatCount maps -1 to its name, and only formatLimit also maps 0.
	 */
	public static final int		UNAVAILABLE_INFORMATION		= -1;
	public static final int		EFFECTIVELY_INFINITE		= 0;

	/**
	 * Parallel to flagNames index by index; both arrays must change together, and their order sets
	 * the order of the names handed to the formatter.
	 */
	private	static int[]	flagValues = {
		RNG,
		WRITE_PROTECTED,
		LOGIN_REQUIRED,
		USER_PIN_INITIALIZED,
		EXCLUSIVE_EXISTS,
		RESTORE_KEY_NOT_NEEDED,
		CLOCK_ON_TOKEN,
		SUPPORTS_PARALLEL,
		PROTECTED_AUTHENTICATION_PATH,
		DUAL_CRYPTO_OPERATIONS
	};
	
	private	static String[]	flagNames = {
		"RNG",
		"WRITE_PROTECTED",
		"LOGIN_REQUIRED",
		"USER_PIN_INITIALIZED",
		"EXCLUSIVE_EXISTS",
		"RESTORE_KEY_NOT_NEEDED",
		"CLOCK_ON_TOKEN",
		"SUPPORTS_PARALLEL",
		"PROTECTED_AUTHENTICATION_PATH",
		"DUAL_CRYPTO_OPERATIONS"
	};
	
	/* -- */
	
	private	String		label;
	private	String		manufacturer;
	private	String		model;
	private	String		serialNumber;
	private	long		flags;
	private	long		maxSessionCount;
	private	long		sessionCount;
	private	long		maxRwSessionCount;
	private	long		rwSessionCount;
	private	long		maxPinLen;
	private	long		minPinLen;
	private	long		totalPublicMemory;
	private	long		freePublicMemory;
	private	long		totalPrivateMemory;
	private	long		freePrivateMemory;
	private	CK_VERSION	hardwareVersion;
	private	CK_VERSION	firmwareVersion;
	/**
	 * May be null, in which case toString leaves out the UTC time line entirely.
	 */
	private	String		utcTime;
	
	/* -- */
	
	public PKCS11TokenInfo(
		String		label,
		String		manufacturer,
		String		model,
		String		serialNumber,
		long		flags,
		long		maxSessionCount,
		long		sessionCount,
		long		maxRwSessionCount,
		long		rwSessionCount,
		long		maxPinLen,
		long		minPinLen,
		long		totalPublicMemory,
		long		freePublicMemory,
		long		totalPrivateMemory,
		long		freePrivateMemory,
		CK_VERSION	hardwareVersion,
		CK_VERSION	firmwareVersion,
		String		utcTime
	) {
		this.label = label;
		this.manufacturer = manufacturer;
		this.model = model;
		this.serialNumber = serialNumber;
		this.flags = flags;
		this.maxSessionCount = maxSessionCount;
		this.sessionCount = sessionCount;
		this.maxRwSessionCount = maxRwSessionCount;
		this.rwSessionCount = rwSessionCount;
		this.maxPinLen = maxPinLen;
		this.minPinLen = minPinLen;
		this.totalPublicMemory = totalPublicMemory;
		this.freePublicMemory = freePublicMemory;
		this.totalPrivateMemory = totalPrivateMemory;
		this.freePrivateMemory = freePrivateMemory;
		this.hardwareVersion = hardwareVersion;
		this.firmwareVersion = firmwareVersion;
		this.utcTime = utcTime;
	}

	/* -- */
	
	public String label() {
		return label;
	}

	public String manufacturer() {
		return manufacturer;
	}

	public String model() {
		return model;
	}

	public String serialNumber() {
		return serialNumber;
	}

	public long flags() {
		return flags;
	}

	public long maxSessionCount() {
		return maxSessionCount;
	}
	
	public long sessionCount() {
		return sessionCount;
	}

	public long maxRwSessionCount() {
		return maxRwSessionCount;
	}

	public long rwSessionCount() {
		return rwSessionCount;
	}

	public long maxPinLen() {
		return maxPinLen;
	}

	public long minPinLen() {
		return minPinLen;
	}
	
	public long totalPublicMemory() {
		return totalPublicMemory;
	}

	public long freePublicMemory() {
		return freePublicMemory;
	}

	public long totalPrivateMemory() {
		return totalPrivateMemory;
	}

	public long freePrivateMemory() {
		return freePrivateMemory;
	}

	public CK_VERSION hardwareVersion() {
		return hardwareVersion;
	}

	public CK_VERSION firmwareVersion() {
		return firmwareVersion;
	}

	public String utcTime() {
		return utcTime;
	}
	
	/* -- */
	
	@Override
	public String toString() {
		// Session limits go through formatLimit, while current counts and memory sizes go through
		// formatCount. So a session limit of 0 prints EFFECTIVELY_INFINITE, but a free memory of 0
		// prints 0. The PIN lengths are printed raw, so a -1 there shows as -1.
		return
			"PKCS11TokenInfo:\n" +
			"    Label:             " + label  + "\n" +
			"    Manufacturer:      " + manufacturer + "\n" +
			"    Model:             " + model + "\n" +
			"    Serial:            " + serialNumber + "\n" +
			"    Flags:             " + flagsToString(" | ") + "\n" +
			"    Max sessions:      " + formatLimit(maxSessionCount) + "\n" +
			"    Sessions:          " + formatCount(sessionCount) + "\n" +
			"    Max RW sessions:   " + formatLimit(maxRwSessionCount) + "\n" +
			"    RW sessions:       " + formatCount(rwSessionCount) + "\n" +
			"    Max PIN len:       " + maxPinLen + "\n" +
			"    Min PIN len:       " + minPinLen + "\n" +
			"    Total public mem:  " + formatCount(totalPublicMemory) + "\n" +
			"    Free public mem:   " + formatCount(freePublicMemory) + "\n" +
			"    Total private mem: " + formatCount(totalPrivateMemory) + "\n" +
			"    Free private mem:  " + formatCount(freePrivateMemory) + "\n" +
			"    Hardware version:  " + hardwareVersion + "\n" +
			"    Firmware version:  " + firmwareVersion +
			(utcTime != null ?
				("\n" +
				"    UTC time:           " + utcTime) : "");
	}
	
	public String flagsToString(String separator) {
		// Only the low 32 bits of flags reach the formatter, which covers every mask defined
		// above.
		return PKCS11.flagsToString((int) flags, flagValues, flagNames, separator);
	}
	
	private String formatLimit(
		long		value
	) {
		// Checked before formatCount, so 0 becomes EFFECTIVELY_INFINITE, -1 still falls through to
		// UNAVAILABLE_INFORMATION, and e.g. 10 prints 10.
		if (value == EFFECTIVELY_INFINITE)
			return "EFFECTIVELY_INFINITE";
		return formatCount(value);
	}
	
	private static String formatCount(
		long		value
	) {
		// Only exactly -1 maps to the name; any other value, including other negatives, prints as
		// its decimal digits.
		if (value == UNAVAILABLE_INFORMATION)
			return "UNAVAILABLE_INFORMATION";
		return Long.toString(value);
	}
	
}
