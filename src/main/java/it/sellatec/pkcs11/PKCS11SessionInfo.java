package it.sellatec.pkcs11;

/**
 * This is an immutable snapshot of one session's state, flags and device error, as passed in at
 * construction.
 */
public class PKCS11SessionInfo{

	/**
	 * Single-bit masks tested against the session flags (CKF_RW_SESSION, CKF_SERIAL_SESSION).
	 */
	public static final int		RW_SESSION		= 2;
	public static final int		SERIAL_SESSION	= 4;

	/**
	 * flagValues and flagNames are parallel: entry i of one names entry i of the other, so a new
	 * flag goes into both at the same index.
	 */
	private	static int[]	flagValues = {
		RW_SESSION,
		SERIAL_SESSION
	};

	private	static String[]	flagNames = {
		"RW_SESSION",
		"SERIAL_SESSION"
	};

	/**
	 * Session state names, indexed by the PKCS#11 state value (CKS_RO_PUBLIC_SESSION = 0 to
	 * CKS_RW_SO_FUNCTIONS = 4).
	 */
	private	static String[]	stateNames = {
		"RO_PUBLIC_SESSION",
		"RO_USER_FUNCTIONS",
		"RW_PUBLIC_SESSION",
		"RW_USER_FUNCTIONS",
		"RW_SO_FUNCTIONS"
	};

	/* -- */

	private	long	state;
	private	long	flags;
	private	long	deviceError;

	/* -- */

	public PKCS11SessionInfo(long state, long flags, long deviceError) {
		this.state			= state;
		this.flags			= flags;
		this.deviceError	= deviceError;
	}

	public long state() {
		return state;
	}

	/* -- */

	@Override
	public String toString() {
		// A state outside the table prints as hex instead of throwing: 7 gives 0x7, -1 gives
		// 0xffffffffffffffff.
		return
			"PKCS11SessionInfo:\n" +
			"    State:             " + (state >= 0 && state < stateNames.length ? stateNames[(int) state] : "0x" + Long.toHexString(state)) + "\n" +
			"    Flags:             " + PKCS11.flagsToString((int) flags, flagValues, flagNames, " | ") + "\n" +
			"    Device error:      " + deviceError;
	}
}
