/*
 * Names the two file-system strategies, NONE and ATHENA, as plain constants.
 */
package it.ralvanex.ca.pkcs11.card;

public enum FSStrategy {
	NONE,
	ATHENA;
}
