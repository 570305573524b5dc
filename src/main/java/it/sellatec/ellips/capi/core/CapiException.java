package it.sellatec.ellips.capi.core;

/**
 * An API error with its message and numeric CAPI code (for example 2001 "Wrong PIN").
 */
public class CapiException extends Exception {

	/**
	 * Set once at construction. Codes raised in this library include 1002, 1003 and 10021.
	 */
	private final int errorCode;

	public CapiException(String message, int code) {
		super(message);
		this.errorCode = code;
	}

	public CapiException(String message, int code, Throwable cause) {
		super(message, cause);
		this.errorCode = code;
	}

	public int getErrorCode() {
		return this.errorCode;
	}
}
