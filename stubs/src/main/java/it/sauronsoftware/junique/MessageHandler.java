// Stands in for JUnique's it.sauronsoftware.junique.MessageHandler (JUnique is served by no registry).
package it.sauronsoftware.junique;

/** Answers the messages other processes send to the owner of a lock. */
public interface MessageHandler {

	/** @return the answer sent back to the sender (may be null) */
	String handle(String message);
}
