/*
 * Holds the RC5 word size and round count given at construction.
 */
package it.sellatec.pkcs11;

public class PKCS11MechPar_RC5 {
  public int wordSize, rounds;

  public PKCS11MechPar_RC5(int wSize, int r) {
    this.wordSize = wSize;
    this.rounds = r;
  }
}
