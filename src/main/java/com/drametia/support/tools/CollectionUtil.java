/*
 * Provides null-tolerant emptiness checks and builders that always return new mutable collections.
 * getFieldList reads a named property from each element, preferring a public getter and falling
 * back to the field through ClassUtil. compareStringArray compares version parts numerically where
 * it can.
 */
package com.drametia.support.tools;

import com.drametia.support.tuple.Tuples;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Collection helpers: emptiness with nulls, building lists and sets, casting element types. */
public class CollectionUtil {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isMapEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isTuplesEmpty(Tuples<?, ?> tuples) {
		return tuples == null || tuples.isEmpty();
	}

	public static boolean isValidIndex(Tuples<?, ?> tuples, int index) {
		return tuples != null && index >= 0 && index < tuples.size();
	}

	/**
	 * True for a null array as well as for any null element; an empty call gives false.
	 */
	public static boolean hasNull(Object... objs) {
		if (objs == null) {
			return true;
		}
		for (Object obj : objs) {
			if (obj == null) {
				return true;
			}
		}
		return false;
	}

	@SafeVarargs
	public static <T> List<T> createList(T... items) {
		List<T> list = new ArrayList<T>();
		if (items != null) {
			for (T item : items) {
				list.add(item);
			}
		}
		return list;
	}

	@SafeVarargs
	public static <T> List<T> asList(T... items) {
		return createList(items);
	}

	@SafeVarargs
	public static <T> Set<T> createSet(T... items) {
		Set<T> set = new HashSet<T>();
		if (items != null) {
			for (T item : items) {
				set.add(item);
			}
		}
		return set;
	}

	@SafeVarargs
	public static <T> Set<T> createLinkedSet(T... items) {
		Set<T> set = new LinkedHashSet<T>();
		if (items != null) {
			for (T item : items) {
				set.add(item);
			}
		}
		return set;
	}

	public static <K, V> Map<K, V> createMap() {
		return new HashMap<K, V>();
	}

	public static <T> List<T> castUp(List<? extends T> list, Class<T> clazz) {
		List<T> result = new ArrayList<T>();
		if (list != null) {
			result.addAll(list);
		}
		return result;
	}

	public static <T> List<T> castDown(List<?> list, Class<T> clazz) {
		List<T> result = new ArrayList<T>();
		if (list == null) {
			return result;
		}
		for (Object obj : list) {
			// Null elements and elements of other types are dropped, never cast.
			if (clazz.isInstance(obj)) {
				result.add(clazz.cast(obj));
			}
		}
		return result;
	}

	public static <T> List<T> getFieldList(List<?> list, String fieldName, Class<T> clazz) {
		List<T> result = new ArrayList<T>();
		if (list == null) {
			return result;
		}
		for (Object obj : list) {
			if (obj == null) {
				continue;
			}
			// Null elements are skipped and a null property value is added as null. A value of
			// another type throws ClassCastException.
			result.add(clazz.cast(readField(obj, fieldName)));
		}
		return result;
	}

	private static Object readField(Object obj, String fieldName) {
		// Field name "name" looks for getName. Boolean is-getters are not tried, so those fall
		// through to the field. An empty field name throws here.
		String getter = "get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
		for (Method method : obj.getClass().getMethods()) {
			if (method.getName().equals(getter) && method.getParameterTypes().length == 0) {
				return ClassUtil.invokeMethod(obj, method, new Object[0]);
			}
		}
		Object value = ClassUtil.getFieldValue(fieldName, obj);
		// getFieldValue also gives null for a missing field, so hasField decides between a field
		// holding null and no such field.
		if (value == null && !hasField(obj.getClass(), fieldName)) {
			throw new IllegalArgumentException("no field " + fieldName + " in " + obj.getClass().getName());
		}
		return value;
	}

	private static boolean hasField(Class<?> cls, String fieldName) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.getName().equals(fieldName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True only when cur is greater at the first part that differs among the first len; equal
	 * parts give false. Example: {1,10} against {1,9} with len 2 is true, where plain string order
	 * would say false. Both arrays need len non-null entries.
	 */
	public static boolean compareStringArray(String[] cur, String[] ver, int len) {
		for (int i = 0; i < len; i++) {
			int result = compareVersionPart(cur[i], ver[i]);
			if (result != 0) {
				return result > 0;
			}
		}
		return false;
	}

	private static int compareVersionPart(String a, String b) {
		try {
			return Long.compare(Long.parseLong(a.trim()), Long.parseLong(b.trim()));
		} catch (NumberFormatException e) {
			// Non-numeric parts are compared as plain strings, untrimmed.
			return a.compareTo(b);
		}
	}
}
