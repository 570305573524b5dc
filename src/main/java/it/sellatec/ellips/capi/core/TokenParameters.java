package it.sellatec.ellips.capi.core;

/**
 * The parameters a token is initialized with (a detected card).
 */
public interface TokenParameters {
}
