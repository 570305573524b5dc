/*
 * Converts the wrapper's CK_INFO into PKCS11Info, turning the manufacturer and description char
 * arrays into Strings, and appends a wrapper-version line to the parent's text, where
 * wrapperVersion always returns null.
 */
package it.sellatec.pkcs11.nat;

import it.sellatec.pkcs11.PKCS11Info;

import sun.security.pkcs11.wrapper.CK_INFO;

public class NativePKCS11Info extends PKCS11Info {

	public NativePKCS11Info(CK_INFO info) {
		super(info.cryptokiVersion, new String(info.manufacturerID), info.flags, new String(info.libraryDescription), info.libraryVersion);
	}

	public String wrapperVersion() {
		return null;
	}
	
	@Override
	public String toString() {
	
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append("\n");
		sb.append("    JNI wrapper version:  ").append(this.wrapperVersion());
		return sb.toString();
	}
	
}
