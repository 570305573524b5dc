package it.sellatec.ellips.capi.core;

/**
 * A handler of the keys of the detected cards.
 */
public interface KeyHandler {
}
