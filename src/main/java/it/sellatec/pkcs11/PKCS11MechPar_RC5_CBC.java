/*
 * Adds an IV twice the word size, copied from offset; word size 4 gives 8 bytes.
 */
package it.sellatec.pkcs11;

public class PKCS11MechPar_RC5_CBC extends PKCS11MechPar_RC5 {
  public byte[] iv;

  public PKCS11MechPar_RC5_CBC(int wSize, int r, byte[] myIV, int offset) {
    super(wSize, r);
    this.iv = new byte[2 * wSize];
    System.arraycopy(myIV, offset, this.iv, 0, this.iv.length);
  }
}
