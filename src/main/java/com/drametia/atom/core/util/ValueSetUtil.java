/*
 * Reads a value from a set, giving 0 when the set is null, the name is null or the name is absent.
 */
package com.drametia.atom.core.util;

import com.drametia.atom.core.costlib.summary.ValueSet;

/** Null-safe reading of value sets. */
public class ValueSetUtil {

	public static double getValue(String name, ValueSet valueSet) {
		if (valueSet == null) {
			return 0;
		}
		Double value = valueSet.getValue(name);
		return value == null ? 0 : value.doubleValue();
	}
}
