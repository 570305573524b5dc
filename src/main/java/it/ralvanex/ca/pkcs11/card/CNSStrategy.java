/*
 * Options a CardFamily keeps as its CNS strategy, defaulting to NONE.
 */
package it.ralvanex.ca.pkcs11.card;

public enum CNSStrategy {
	FORBIDDEN,
	NONE,
	LABEL,
	LABEL2,
	PORTAL;
}
