/*
 * The two key algorithm choices, RSA and EC, as plain constants.
 */
package esecurity.enroll.constants;

public enum KeyAlgo {
	RSA,
	EC
}
