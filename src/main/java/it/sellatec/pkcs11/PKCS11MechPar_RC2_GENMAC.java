/*
 * Adds a MAC length to the RC2 effective-bit parameter.
 */
package it.sellatec.pkcs11;

public class PKCS11MechPar_RC2_GENMAC extends PKCS11MechPar_RC2 {
  public int macLength;

  public PKCS11MechPar_RC2_GENMAC(int effectBits, int len) {
    super(effectBits);
    this.macLength = len;
  }
}
