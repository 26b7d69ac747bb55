// Stands in for db4o's com.db4o.query.Constraint (db4o is served by no registry).
package com.db4o.query;

/** A condition on a query node: the node's value equals a given value. */
public class Constraint {

	private final Object value;

	Constraint(Object value) {
		this.value = value;
	}

	/**
	 * Only equality here; db4o also offers greater, smaller, like.
	 */
	public Constraint equal() {
		return this;
	}

	boolean matches(Object candidate) {
		if (candidate == null || value == null) {
			return candidate == value;
		}
		if (candidate instanceof Number && value instanceof Number) {
			return ((Number) candidate).doubleValue() == ((Number) value).doubleValue();
		}
		return candidate.equals(value);
	}
}
