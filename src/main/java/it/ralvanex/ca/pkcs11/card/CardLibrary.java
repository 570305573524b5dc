/*
 * Catalogs PKCS#11 middleware libraries as shared constant instances. Each pairs a name with one
 * library file name per operating system: a bare name for Windows, and a full .dylib or .so name
 * for macOS and Linux. getDrive picks the entry for the running platform through JNA's Platform
 * checks. CustomCardLibrary puts a single given name on all three platforms. equals compares the
 * name and each platform entry, treating two nulls as a match.
 */
package it.ralvanex.ca.pkcs11.card;

import com.sun.jna.Platform;

public class CardLibrary {

	//Bit4Id Universal
	public static final CardLibrary bit4IdUniversal = new CardLibrary("Bit4Id middleware for Incard Oberthur and Athena", "bit4xpki", "libbit4xpki.dylib", "libbit4xpki.so");

	//Bit4Id Universal Embedded
	public static final CardLibrary bit4IdUniversalEmbedded = new CardLibrary("Bit4Id middleware for Incard Oberthur and Athena|embedded", "driver/bit4xpki", "driver/libbit4xpki.dylib", "driver/libbit4xpki.so");

	//Bit4id e stPKCS11
	public static final CardLibrary incardBit4id = new CardLibrary("Incard Bit4Id middleware", "bit4ipki", "libbit4ipki.dylib", "libbit4ipki.so");
	public static final CardLibrary oberthurBit4id = new CardLibrary("Oberthur Bit4Id middleware", "bit4opki", "libbit4opki.dylib", "libbit4opki.so");
	public static final CardLibrary incard = new CardLibrary("Incard Pkcs11", "stPKCS11", "libstPKCS11.dylib", "libstpkcs11.so");

	public static final CardLibrary incardold = new CardLibrary("Incard Pkcs11 Old", "inp11lib", "libSafeDiveP11.dylib", "libSafeDiveP11.so");

	/**
	 * Constants built with null for macOS and Linux make getDrive return null on those systems, so
	 * callers must handle a missing library there.
	 */
	public static final CardLibrary eToken = new CardLibrary("eToken Pkcs11", "eTPKCS11", null, null);
	public static final CardLibrary athena = new CardLibrary("Athena Pkcs11", "asepkcs", "libASEP11.dylib", "libASEP11.so");
	public static final CardLibrary eutron = new CardLibrary("Eutron Pkcs11", "cmP11", null, null);
	public static final CardLibrary siemens = new CardLibrary("Siemens Pkcs11", "SI_PKCS11", null, null);
	public static final CardLibrary cardos = new CardLibrary("Siemens Cardos", "cardos11", "libcardos11.dylib", "libcardos11.so");
	public static final CardLibrary cardos64 = new CardLibrary("Siemens Cardos 64bit", "cardos11_64", "libcardos11_64.dylib", "libcardos11_64.so");
	public static final CardLibrary cardosCarige = new CardLibrary("Siemens Cardos Carige", "siecap11", null, null);
	public static final CardLibrary cardosCarige2 = new CardLibrary("Siemens Cardos Carige2", "gclib", null, null);
	public static final CardLibrary gemalto = new CardLibrary("Gemalto Pkcs11", "eToken", null, null);
	
	//Smart Card della Carta d'Identità 
	public static final CardLibrary cie = new CardLibrary("Italian Electronic Identity Card Pkcs11", "CIEPKI", "libcie-pkcs11.dylib", null);

	private String driveName;
	private String windowsDrive = null;
	private String osxDrive = null;
	private String linuxDrive = null;


	/**
	 * Parameter order is name, Windows, macOS, Linux. Being private, it lets only the constants
	 * above and the nested subclass create instances.
	 */
	private CardLibrary(String driveName, String windowsDrive, String osxDrive, String linuxDrive) {
		this.driveName = driveName;
		this.windowsDrive = windowsDrive;
		this.linuxDrive = linuxDrive;
		this.osxDrive = osxDrive;
	}

	/**
	 * Example: bit4IdUniversal yields "bit4xpki" on Windows and "libbit4xpki.so" on Linux. Any OS
	 * other than Windows, macOS or Linux gets null.
	 */
	public String getDrive() {
		if (Platform.isWindows()) {
			return windowsDrive;
		} else if (Platform.isMac()) {
			return osxDrive;
		} else if (Platform.isLinux()) {
			return linuxDrive;
		} else {
			return null;
		}
	}

	public String getDriveName() {
		return driveName;
	}

	/**
	 * The setters change the shared static constants, so a change is seen by every user of that
	 * constant.
	 */
	public void setDriveName(String driveName) {
		this.driveName = driveName;
	}

	public String getWindowsDrive() {
		return windowsDrive;
	}

	public void setWindowsDrive(String windowsDrive) {
		this.windowsDrive = windowsDrive;
	}

	public String getOsxDrive() {
		return osxDrive;
	}

	public void setOsxDrive(String osxDrive) {
		this.osxDrive = osxDrive;
	}

	public String getLinuxDrive() {
		return linuxDrive;
	}

	public void setLinuxDrive(String linuxDrive) {
		this.linuxDrive = linuxDrive;
	}

	/**
	 * Only non-null fields are appended, each ending with a newline, in the order name, Windows,
	 * Linux, macOS. When every field is null the result is an empty string.
	 */
	@Override
	public String toString() {
		String result = "";
		if (driveName != null) {
			result += "driveName " + driveName + "\n";
		}
		if (windowsDrive != null) {
			result += "windowsDrive " + windowsDrive + "\n";
		}
		if (linuxDrive != null) {
			result += "linuxDrive " + linuxDrive + "\n";
		}
		if (osxDrive != null) {
			result += "osxDrive " + osxDrive + "\n";
		}
		return result;
	}

	/**
	 * Example: new CustomCardLibrary("x") is named "Custom Library -> x" and makes getDrive return
	 * "x" on every supported platform.
	 */
	public static class CustomCardLibrary extends CardLibrary {
		public CustomCardLibrary(String name) {
			super("Custom Library -> " + name, name, name, name);
		}
	}

	/**
	 * This overloads rather than overrides Object.equals, so it runs only when the argument's
	 * static type is CardLibrary. The argument and its name must be non-null.
	 */
	public boolean equals(CardLibrary library) {
		if (!library.getDriveName().equals(driveName)) {
			return false;
		}
		// A nullness mismatch returns false here, so the next check only dereferences an entry
		// when both sides are non-null.
		if ((library.getWindowsDrive() != null && this.windowsDrive == null) || (library.getWindowsDrive() == null && this.windowsDrive != null)) {
			return false;
		}
		if (this.windowsDrive != null && !library.getWindowsDrive().equals(this.windowsDrive)) {
			return false;
		}
		if ((library.getOsxDrive() != null && this.osxDrive == null) || (library.getOsxDrive() == null && this.osxDrive != null)) {
			return false;
		}
		if (this.osxDrive != null && !library.getOsxDrive().equals(this.osxDrive)) {
			return false;
		}
		if ((library.getLinuxDrive() != null && this.linuxDrive == null) || (library.getLinuxDrive() == null && this.linuxDrive != null)) {
			return false;
		}
		if (this.linuxDrive != null && !library.getLinuxDrive().equals(this.linuxDrive)) {
			return false;
		}
		return true;
	}

}
