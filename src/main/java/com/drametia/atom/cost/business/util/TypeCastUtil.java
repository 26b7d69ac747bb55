/*
 * Returns a new list of the elements that are instances of the class, in their order; a null list
 * gives an empty list and null elements are skipped.
 */
package com.drametia.atom.cost.business.util;

import java.util.ArrayList;
import java.util.List;

/** Picks the elements of a list that are of a type, typed as that type. */
public class TypeCastUtil {

	public static <T> List<T> filterAndCastToType(List<?> items, Class<T> clazz) {
		List<T> result = new ArrayList<T>();
		if (items == null) {
			return result;
		}
		for (Object item : items) {
			if (clazz.isInstance(item)) {
				result.add(clazz.cast(item));
			}
		}
		return result;
	}
}
