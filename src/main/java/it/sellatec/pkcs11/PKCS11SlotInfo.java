/*
 * Holds a fixed snapshot of a slot's description, manufacturer, flag bits and two versions, all
 * set once in the constructor. The boolean accessors each test one bit of the flags, and toString
 * renders every field, with the flags spelled out by the shared formatter in PKCS11.
 */
package it.sellatec.pkcs11;

import sun.security.pkcs11.wrapper.CK_VERSION;

public class PKCS11SlotInfo{

	public static final int 	TOKEN_PRESENT		= 1;
	public static final int		REMOVABLE_DEVICE	= 2;
	public static final int		HW_SLOT				= 4;
	
	/**
	 * Parallel to flagNames: the value at each index is named by the string at the same index, so
	 * both arrays must be edited together and kept the same length.
	 */
	private	static int[]	flagValues = {
		TOKEN_PRESENT,
		REMOVABLE_DEVICE,
		HW_SLOT
	};
	
	private	static String[]	flagNames = {
		"TOKEN_PRESENT",
		"REMOVABLE_DEVICE",
		"HW_SLOT"
	};
	
	/* -- */
	
	private	String		description;
	private	String		manufacturer;
	private	long		flags;
	private	CK_VERSION	hardwareVersion;
	private	CK_VERSION	firmwareVersion;
	
	/* -- */
	
	public PKCS11SlotInfo(
		String		description,
		String		manufacturer,
		long		flags,
		CK_VERSION	hardwareVersion,
		CK_VERSION	firmwareVersion
	) {
		this.description	= description;
		this.manufacturer	= manufacturer;
		this.flags			= flags;
		this.hardwareVersion = hardwareVersion;
		this.firmwareVersion = firmwareVersion;
	}
	
	public String description() {
		return description;
	}
	
	public String manufacturer() {
		return manufacturer;
	}
	
	public long flags() {
		return flags;
	}

	public CK_VERSION hardwareVersion() {
		return hardwareVersion;
	}
	
	public CK_VERSION firmwareVersion() {
		return firmwareVersion;
	}
	
	/* -- */
	
	public boolean tokenPresent() {
		// Single-bit test, e.g. flags 5 gives 5 & 1 = 1, so true, while removableDevice sees 5 & 2
		// = 0 and returns false.
		if ((flags & TOKEN_PRESENT) != 0)
			return true;
		return false;
	}

	public boolean removableDevice() {
		if ((flags & REMOVABLE_DEVICE) != 0)
			return true;
		return false;
	}

	public boolean hardwareSlot() {
		if ((flags & HW_SLOT) != 0)
			return true;
		return false;
	}
	
	/* -- */

	@Override
	public String toString() {
		return
			"PKCS11SlotInfo:\n" +
			"    Description:       " + description + "\n" +
			"    Manufacturer:      " + manufacturer + "\n" +
			"    Flags:             " + flagsToString(" | ") + "\n" +
			"    Hardware version:  " + hardwareVersion + "\n" +
			"    Firmware version:  " + firmwareVersion;
	}
	
	public String flagsToString(String separator) {
		// The cast keeps the low 32 bits of flags, which hold every bit defined above.
		return PKCS11.flagsToString((int) flags, flagValues, flagNames, separator);
	}
	
}
