/*
 * Adds a MAC length to the RC5 word size and rounds.
 */
package it.sellatec.pkcs11;

public class PKCS11MechPar_RC5_GENMAC extends PKCS11MechPar_RC5 {
  public int macLength;

  public PKCS11MechPar_RC5_GENMAC(int wSize, int r, int len) {
    super(wSize, r);
    this.macLength = len;
  }
}
