/*
 * A checked exception for business failures; its four constructors pass message and cause straight
 * to Exception, so callers must catch or declare it.
 */
package com.drametia.atom.cost.business.exception;

/** A checked failure of a business operation, with a message for the user. */
public class BusinessException extends Exception {

	private static final long serialVersionUID = 1L;

	public BusinessException() {
		super();
	}

	public BusinessException(String message) {
		super(message);
	}

	public BusinessException(String message, Throwable cause) {
		super(message, cause);
	}

	public BusinessException(Throwable cause) {
		super(cause);
	}
}
