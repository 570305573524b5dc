/*
 * Marker interface with no methods; AthenaFsStrategyParameters implements it.
 */
package it.ralvanex.ca.pkcs11.card;

public interface FSStrategyParameters {}
