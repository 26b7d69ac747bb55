/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package com.drametia.atom.comm;

/** A failure of the common layer (files, paths, services), with the message to show. */
public class CommException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CommException(String message) {
		super(message);
	}
}
