package it.sellatec.pkcs11;

public class CapiPKCS11Exception extends Exception {

  /**
   * Stays 0 when built from a message and cause.
   */
  private long errorCode = 0;

  public CapiPKCS11Exception(long code) {
    // The message holds the numeric code in decimal.
    super("PKCS11 Error " + code);
    this.errorCode = code;
  }

  public CapiPKCS11Exception(String msg, Throwable th) {
    super(msg, th);
  }

  public long getErrorCode() {
    return this.errorCode;
  }
}
