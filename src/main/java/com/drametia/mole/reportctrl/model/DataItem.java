/*
 * setValue and getValue simply call put and get, so a missing key reads as null and a second set
 * replaces the first.
 */
package com.drametia.mole.reportctrl.model;

import java.util.HashMap;

/** A report row whose values are kept by column title, as a map the report fills from. */
public class DataItem extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public void setValue(String key, Object value) {
		put(key, value);
	}

	public Object getValue(String key) {
		return get(key);
	}
}
