package it.sellatec.ellips.capi.core;

/**
 * Credentials beyond the PIN for opening a session.
 */
public interface ExtendedCredentials {
}
