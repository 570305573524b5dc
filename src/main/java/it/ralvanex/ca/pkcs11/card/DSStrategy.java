/*
 * Lists the five values a DS strategy can take, with no data or behavior attached.
 */
package it.ralvanex.ca.pkcs11.card;

public enum DSStrategy {
	FORBIDDEN, 
	NONE,
	LABEL,
	LABEL2,
	PORTAL
}
