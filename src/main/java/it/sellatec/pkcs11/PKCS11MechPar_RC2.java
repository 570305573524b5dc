/*
 * Holds the RC2 effective key-bit count given at construction.
 */
package it.sellatec.pkcs11;

public class PKCS11MechPar_RC2 {
  public int bits;

  public PKCS11MechPar_RC2(int effectBits) {
    this.bits = effectBits;
  }
}
