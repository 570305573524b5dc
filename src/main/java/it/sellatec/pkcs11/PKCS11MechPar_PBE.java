/*
 * Holds PBE mechanism parameters, keeping its own copies of the given password and salt ranges.
 */
package it.sellatec.pkcs11;

public class PKCS11MechPar_PBE {
  public byte[] password;
  public byte[] salt;
  public int iterations;
  public byte[] iv;

  /**
   * A range past either source array makes arraycopy throw; the IV starts as 8 zero bytes.
   */
  public PKCS11MechPar_PBE(byte[] userPwd, int offset, int lenght, byte[] mySalt, int sal_offset, int sal_lenght, int iter) {
    this.password = new byte[lenght];
    System.arraycopy(userPwd, offset, this.password, 0, lenght);
    this.salt = new byte[sal_lenght];
    System.arraycopy(mySalt, sal_offset, this.salt, 0, sal_lenght);
    this.iterations = iter;
    this.iv = new byte[8];
  }

  /**
   * Writes the IV into output at offset and returns that same array.
   */
  public byte[] getIV(byte[] output, int offset) {
    System.arraycopy(this.iv, 0, output, offset, this.iv.length);
    return output;
  }
}
