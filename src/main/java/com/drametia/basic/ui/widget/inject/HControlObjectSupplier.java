/*
 * Keeps a static, ordered registry of providers. inject walks an object's fields and asks getValue
 * for each null reference field, and the earliest registered provider with a non-null answer
 * supplies the value.
 */
package com.drametia.basic.ui.widget.inject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Fills fields of controls from the registered inject providers (the first provider with a value wins). */
public class HControlObjectSupplier {

	private static final List<IHInjectProvider> PROVIDERS = new ArrayList<IHInjectProvider>();

	public static synchronized void addInjectProvider(IHInjectProvider... providers) {
		for (IHInjectProvider provider : providers) {
			// Nulls and providers already present by equals are skipped, so registration order
			// alone sets priority.
			if (provider != null && !PROVIDERS.contains(provider)) {
				PROVIDERS.add(provider);
			}
		}
	}

	/** The first value a provider gives for the field, or null. */
	public static synchronized Object getValue(Field field) {
		for (IHInjectProvider provider : PROVIDERS) {
			Object value = provider.getValue(field);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/** Sets each empty, non-static field of the object that a provider has a value for. */
	public static void inject(Object target) {
		// Walks up to, but not including, Object, so inherited private fields are filled too.
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				// Primitive fields can't be null, so they are never candidates.
				if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
					continue;
				}
				try {
					field.setAccessible(true);
					if (field.get(target) == null) {
						Object value = getValue(field);
						if (value != null) {
							field.set(target, value);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
