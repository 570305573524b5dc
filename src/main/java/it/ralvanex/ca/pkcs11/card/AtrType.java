/*
 * Values for an Atr's type; Atr's field initializer uses COMPLETE.
 */
package it.ralvanex.ca.pkcs11.card;

public enum AtrType {
	COMPLETE,
	REGEX,
	HISTORICAL;
}
