/*
 * A checked exception with an optional cause, so callers must handle a failure to read rules or
 * their base data.
 */
package com.drametia.mole.zbfx.basic.exception;

/** Raised when an economic-index rule or its base data cannot be read. */
public class RuleException extends Exception {
	private static final long serialVersionUID = 1L;

	public RuleException(String message) {
		super(message);
	}

	public RuleException(String message, Throwable cause) {
		super(message, cause);
	}
}
