// Stands in for JUnique's it.sauronsoftware.junique.AlreadyLockedException (JUnique is served by no registry).
package it.sauronsoftware.junique;

/** Thrown when the lock of an id is held by another process (or another owner in this one). */
public class AlreadyLockedException extends Exception {

	private static final long serialVersionUID = 1L;

	public AlreadyLockedException(String id) {
		super("已被锁定：" + id);
	}
}
