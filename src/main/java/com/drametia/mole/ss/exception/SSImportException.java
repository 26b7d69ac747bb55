/*
 * Unchecked, so it can leave import code that has no throws clause; it keeps only a message and no
 * cause.
 */
package com.drametia.mole.ss.exception;

/** Raised when a quantity exchange file (.ss, BIM) cannot be imported; its message is shown to the user. */
public class SSImportException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SSImportException(String message) {
		super(message);
	}
}
