package it.sellatec.ellips.capi.core;

/**
 * What a session opened with extended credentials gives back.
 */
public interface RecoverySessionCredential {
}
