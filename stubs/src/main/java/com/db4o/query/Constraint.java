// Stands in for db4o's com.db4o.query.Constraint (db4o is served by no registry).
package com.db4o.query;

/** A condition on a query node: the node's value compared with a given value. */
public class Constraint {

	/** How the value is compared. */
	public enum Mode {
		EQUAL, GREATER, SMALLER, LIKE
	}

	private final Object value;
	private Mode mode = Mode.EQUAL;

	Constraint(Object value) {
		this.value = value;
	}

	public Constraint equal() {
		mode = Mode.EQUAL;
		return this;
	}

	public Constraint greater() {
		mode = Mode.GREATER;
		return this;
	}

	public Constraint smaller() {
		mode = Mode.SMALLER;
		return this;
	}

	/** Case-insensitive "contains" for strings. */
	public Constraint like() {
		mode = Mode.LIKE;
		return this;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	boolean matches(Object candidate) {
		switch (mode) {
		case LIKE:
			return candidate != null && value != null
					&& String.valueOf(candidate).toLowerCase().contains(String.valueOf(value).toLowerCase());
		case GREATER:
		case SMALLER:
			int cmp;
			if (candidate instanceof Number && value instanceof Number) {
				cmp = Double.compare(((Number) candidate).doubleValue(), ((Number) value).doubleValue());
			} else if (candidate instanceof Comparable && value != null && candidate.getClass() == value.getClass()) {
				cmp = ((Comparable) candidate).compareTo(value);
			} else {
				return false;
			}
			return mode == Mode.GREATER ? cmp > 0 : cmp < 0;
		default:
			if (candidate == null || value == null) {
				return candidate == value;
			}
			if (candidate instanceof Number && value instanceof Number) {
				return ((Number) candidate).doubleValue() == ((Number) value).doubleValue();
			}
			return candidate.equals(value);
		}
	}
}
