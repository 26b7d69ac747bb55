/*
 * Reads and writes row values by reflection along dotted property paths. getFieldValue walks each
 * step with readProperty and falls back to the row's getValueByName(String) when a step has no
 * property. setFieldValue walks all but the last step and writes that step through writeProperty,
 * which converts the value with convert. Failures become null or RefreshType.NONE rather than
 * exceptions.
 */
package com.drametia.basic.ui.grid.dataviewer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;

/**
 * Data viewer working by reflection: a field name is a property path ("listing.subCode"), each step read
 * through its getter (getX/isX) or the field itself; the last step is written through its setter or field.
 */
public class EasyDataViewer extends AbstractDataViewer {

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if (obj == null || fieldName == null || fieldName.length() == 0) {
			return null;
		}
		Object current = obj;
		String[] steps = fieldName.split("\\.");
		for (int i = 0; i < steps.length; i++) {
			if (current == null) {
				return null;
			}
			Object[] found = readProperty(current, steps[i]);
			if (found == null) {
				// When the first step of a dotted name is not a property, the whole name is tried
				// with getValueByName first, so a code such as "a.b" is read in one go.
				if (i == 0 && steps.length > 1) {
					Object whole = readByName(current, fieldName);
					if (whole != NOT_FOUND) {
						return whole;
					}
				}
				// Otherwise this step alone is looked up by name; a missing name makes current
				// null, and the next pass then returns null.
				Object byName = readByName(current, steps[i]);
				current = byName == NOT_FOUND ? null : byName;
			} else {
				// found[0] may itself be null; the array wrapper tells a null property value apart
				// from a missing property.
				current = found[0];
			}
		}
		return current;
	}

	@Override
	public RefreshType setFieldValue(Object obj, String fieldName, Object value) {
		if (obj == null || fieldName == null || fieldName.length() == 0) {
			return RefreshType.NONE;
		}
		Object target = obj;
		String[] steps = fieldName.split("\\.");
		// Intermediate objects are only read, never created: a missing or null object on the way
		// means nothing is written.
		for (int i = 0; i < steps.length - 1; i++) {
			Object[] found = readProperty(target, steps[i]);
			if (found == null || found[0] == null) {
				return RefreshType.NONE;
			}
			target = found[0];
		}
		// ROW when a setter or field took the value, NONE otherwise; TABLE is never returned here.
		return writeProperty(target, steps[steps.length - 1], value) ? RefreshType.ROW : RefreshType.NONE;
	}

	/**
	 * Sentinel, so a getValueByName call that returns null still counts as a found value.
	 */
	private static final Object NOT_FOUND = new Object();

	/** Reads through getValueByName(String) when the object has one (cost items keep values by code). */
	private Object readByName(Object obj, String name) {
		Method method = findMethod(obj.getClass(), "getValueByName", 1);
		if (method == null || method.getParameterTypes()[0] != String.class) {
			return NOT_FOUND;
		}
		try {
			method.setAccessible(true);
			return method.invoke(obj, name);
		} catch (Exception e) {
			return NOT_FOUND;
		}
	}

	/** The property value wrapped in an array, or null when the object has no such property. */
	private Object[] readProperty(Object obj, String name) {
		String cap = capitalize(name);
		// Lookup order is getX, then isX, then a method named exactly x, then the field x; the
		// methods take no arguments.
		Method getter = findMethod(obj.getClass(), "get" + cap, 0);
		if (getter == null) {
			getter = findMethod(obj.getClass(), "is" + cap, 0);
		}
		if (getter == null) {
			getter = findMethod(obj.getClass(), name, 0);
		}
		try {
			if (getter != null) {
				getter.setAccessible(true);
				return new Object[] { getter.invoke(obj) };
			}
			Field field = findField(obj.getClass(), name);
			if (field != null) {
				field.setAccessible(true);
				return new Object[] { field.get(obj) };
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	private boolean writeProperty(Object obj, String name, Object value) {
		Method setter = findMethod(obj.getClass(), "set" + capitalize(name), 1);
		try {
			if (setter != null) {
				setter.setAccessible(true);
				setter.invoke(obj, convert(value, setter.getParameterTypes()[0]));
				return true;
			}
			Field field = findField(obj.getClass(), name);
			if (field != null) {
				field.setAccessible(true);
				field.set(obj, convert(value, field.getType()));
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/** Converts an edited value (often text) to the type of the property. */
	protected Object convert(Object value, Class<?> type) {
		if (value == null) {
			// A null for a primitive property becomes that type's zero by converting "0", since a
			// primitive cannot hold null; for boolean this gives false.
			return type.isPrimitive() ? convert("0", type) : null;
		}
		if (type.isInstance(value)) {
			return value;
		}
		String text = String.valueOf(value).trim();
		if (type == String.class) {
			// A Double written into a String property loses trailing zeros: 12.50 becomes "12.5"
			// and 1200.0 becomes "1200".
			return value instanceof Double ? BigDecimal.valueOf((Double) value).stripTrailingZeros().toPlainString() : text;
		}
		if (type == boolean.class || type == Boolean.class) {
			// "true" in any case, "1" or either of the two other literal marks gives true;
			// anything else, including empty text, gives false.
			return Boolean.valueOf("true".equalsIgnoreCase(text) || "1".equals(text) || "是".equals(text) || "√".equals(text));
		}
		if (text.length() == 0) {
			text = "0";
		}
		// Empty text counts as zero, so clearing a cell stores 0; non-numeric text throws here,
		// which writeProperty catches, so the write returns NONE.
		if (type == double.class || type == Double.class) {
			return Double.valueOf(text);
		}
		if (type == float.class || type == Float.class) {
			return Float.valueOf(text);
		}
		if (type == int.class || type == Integer.class) {
			// Parsed as BigDecimal, so decimal text is accepted and truncated toward zero: "12.7"
			// gives 12 and "-3.9" gives -3.
			return Integer.valueOf(new BigDecimal(text).intValue());
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(new BigDecimal(text).longValue());
		}
		if (type == short.class || type == Short.class) {
			return Short.valueOf(new BigDecimal(text).shortValue());
		}
		if (type == BigDecimal.class) {
			return new BigDecimal(text);
		}
		return value;
	}

	private static String capitalize(String name) {
		return name.length() == 0 ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	private static Method findMethod(Class<?> type, String name, int paramCount) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterTypes().length == paramCount) {
					return method;
				}
			}
		}
		return null;
	}

	private static Field findField(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}
}
