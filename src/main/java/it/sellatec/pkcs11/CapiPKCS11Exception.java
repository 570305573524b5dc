package it.sellatec.pkcs11;

public class CapiPKCS11Exception extends Exception {

  /**
   * Built from a message and cause, it is the PKCS#11 code of a wrapper PKCS11Exception cause, else 0.
   */
  private long errorCode = 0;

  public CapiPKCS11Exception(long code) {
    // The message holds the numeric code in decimal.
    super("PKCS11 Error " + code);
    this.errorCode = code;
  }

  public CapiPKCS11Exception(String msg, Throwable th) {
    super(msg, th);
    if (th instanceof sun.security.pkcs11.wrapper.PKCS11Exception)
      this.errorCode = ((sun.security.pkcs11.wrapper.PKCS11Exception) th).getErrorCode();
  }

  public long getErrorCode() {
    return this.errorCode;
  }
}
