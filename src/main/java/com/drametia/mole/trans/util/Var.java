/*
 * items nests Var inside Var, each with its own key, value and possibly further items, so the
 * structure can repeat to any depth.
 */
package com.drametia.mole.trans.util;

import java.util.List;

/** A mapped variable: its key, its value, and per-environment values that override it. */
public class Var {
	private String key;
	private String value;
	private List<Var> items;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public List<Var> getItems() {
		return items;
	}

	public void setItems(List<Var> items) {
		this.items = items;
	}
}
