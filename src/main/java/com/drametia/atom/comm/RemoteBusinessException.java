/*
 * An unchecked exception holding only the message, so it passes through callers without throws
 * clauses.
 */
package com.drametia.atom.comm;

/** A service's refusal or failure, with the message to show. */
public class RemoteBusinessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RemoteBusinessException(String message) {
		super(message);
	}
}
