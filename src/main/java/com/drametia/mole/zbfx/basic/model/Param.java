/*
 * A plain pair of strings, code and name, with no checks or defaults; both are null until set.
 */
package com.drametia.mole.zbfx.basic.model;

/** A base-data field offered when editing rules: its code and its display name. */
public class Param {
	private String code;
	private String name;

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
