/*
 * Read-only holder for the five library details passed to its constructor, with a multi-line
 * toString report.
 */
package it.sellatec.pkcs11;

import sun.security.pkcs11.wrapper.CK_VERSION;

public class PKCS11Info {

  private CK_VERSION cryptokiVersion;
  private String manufacturerId;
  private long flags;
  private String libraryDescription;
  private CK_VERSION libraryVersion;

  public PKCS11Info(CK_VERSION cryptoki, String manuf, long fl, String desc, CK_VERSION library) {
    this.cryptokiVersion = cryptoki;
    this.manufacturerId = manuf;
    this.flags = fl;
    this.libraryDescription = desc;
    this.libraryVersion = library;
  }

  public CK_VERSION cryptokiVersion() {
    return this.cryptokiVersion;
  }

  public String manufacturerID() {
    return this.manufacturerId;
  }

  public long flags() {
    return this.flags;
  }

  public String libraryDescription() {
    return this.libraryDescription;
  }

  public CK_VERSION libraryVersion() {
    return this.libraryVersion;
  }

  /**
   * A fixed string, independent of the library values; toString prints it as the Java API version
   * line.
   */
  public String apiVersion() {
    return "PKCS11 API for Java V1.0 ( 2002/05/03 )";
  }

  /**
   * Flags are left out of the report, and both versions print through CK_VERSION's own toString.
   */
  @Override
  public String toString() {
    return "PKCS11Info:"
            + "\n    Cryptoki version:     " + this.cryptokiVersion
            + "\n    Manufacturer:         " + this.manufacturerId
            + "\n    Library description:  " + this.libraryDescription
            + "\n    Library version:      " + this.libraryVersion
            + "\n    Java API version:     " + this.apiVersion();
  }
}
