/*
 * Adds an 8-byte IV, copied from the caller's array starting at offset.
 */
package it.sellatec.pkcs11;

public class PKCS11MechPar_RC2_CBC extends PKCS11MechPar_RC2 {
  public byte[] iv;

  public PKCS11MechPar_RC2_CBC(int effectBits, byte[] myIV, int offset) {
    super(effectBits);
    this.iv = new byte[8];
    System.arraycopy(myIV, offset, this.iv, 0, 8);
  }
}
