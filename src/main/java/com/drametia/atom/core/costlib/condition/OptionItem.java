/*
 * A plain code and name pair for one choice of an option. It is built either empty and set field
 * by field, or through the two-argument constructor.
 */
package com.drametia.atom.core.costlib.condition;

/** One choice of an option: its code and its name. */
public class OptionItem {

	private String code;
	private String name;

	public OptionItem() {
	}

	public OptionItem(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
