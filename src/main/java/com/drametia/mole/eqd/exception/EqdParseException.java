/*
 * Unchecked, so converters can throw it through XStream calls without declaring it.
 */
package com.drametia.mole.eqd.exception;

/** Raised when an EQD project file cannot be read or converted; its message is shown to the user. */
public class EqdParseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EqdParseException(String message) {
		super(message);
	}
}
