/*
 * getBounds parses the name on every call into optional lower and upper limits with inclusion
 * flags. isRange asks only whether that parse succeeds, and contains either compares the text
 * exactly or tests the number against those limits. Nothing is cached, so a setName takes effect
 * on the next call.
 */
package com.drametia.mole.zbfx.basic.model;

/**
 * One value of a match condition: a plain name, or a numeric range written as "a~b" (both ends
 * included), "&gt;a", "&gt;=a", "&lt;a" or "&lt;=a".
 */
public class Rule implements Cloneable {
	private static final String RANGE_SPLIT = "~";

	private String name;

	public Rule() {
	}

	public Rule(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isRange() {
		return getBounds() != null;
	}

	/**
	 * Whether the numeric value lies in this rule's range; a plain rule contains only its own
	 * name.
	 */
	public boolean contains(String value) {
		if (value == null) {
			return false;
		}
		// A name that does not parse as a range, such as a plain word or 1~x, falls back to exact,
		// case-sensitive string equality.
		Object[] bounds = getBounds();
		if (bounds == null) {
			return value.equals(name);
		}
		double dValue;
		try {
			// A value that is not a number can never lie in a range, so it returns false instead
			// of throwing.
			dValue = Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return false;
		}
		Double low = (Double) bounds[0];
		Double high = (Double) bounds[2];
		boolean lowIn = ((Boolean) bounds[1]).booleanValue();
		boolean highIn = ((Boolean) bounds[3]).booleanValue();
		// lowIn picks the comparison: for >=5 the value 5 passes because 5 < 5 is false, while for
		// >5 it fails because 5 <= 5 is true.
		if (low != null && (lowIn ? dValue < low.doubleValue() : dValue <= low.doubleValue())) {
			return false;
		}
		// The upper end works the same way: with 1~3 the value 3 passes because both ends are
		// included, while <3 rejects it.
		if (high != null && (highIn ? dValue > high.doubleValue() : dValue >= high.doubleValue())) {
			return false;
		}
		return true;
	}

	/** {low, lowIncluded, high, highIncluded}, or null when the name is no range. */
	private Object[] getBounds() {
		if (name == null) {
			return null;
		}
		String text = name.trim();
		try {
			// Two-character prefixes must be tested before their one-character forms; otherwise
			// >=5 would take the > branch, fail to parse =5, and end up as no range.
			if (text.startsWith(">=")) {
				return new Object[] { Double.valueOf(text.substring(2).trim()), Boolean.TRUE, null, Boolean.TRUE };
			}
			if (text.startsWith(">")) {
				return new Object[] { Double.valueOf(text.substring(1).trim()), Boolean.FALSE, null, Boolean.TRUE };
			}
			if (text.startsWith("<=")) {
				return new Object[] { null, Boolean.TRUE, Double.valueOf(text.substring(2).trim()), Boolean.TRUE };
			}
			if (text.startsWith("<")) {
				return new Object[] { null, Boolean.TRUE, Double.valueOf(text.substring(1).trim()), Boolean.FALSE };
			}
			int index = text.indexOf(RANGE_SPLIT);
			// The ~ must have text on both sides, so ~5 and 5~ are not ranges. A leading minus
			// still works, as in -2~3, where the index is 2.
			if (index > 0 && index < text.length() - 1) {
				Double low = Double.valueOf(text.substring(0, index).trim());
				Double high = Double.valueOf(text.substring(index + 1).trim());
				return new Object[] { low, Boolean.TRUE, high, Boolean.TRUE };
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// A shallow copy is enough, because the only state is an immutable String.
		return super.clone();
	}

	@Override
	public String toString() {
		return name;
	}
}
