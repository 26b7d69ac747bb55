/*
 * Each constant carries a code used when a condition is shown as text, and a Chinese label
 * returned by getName, which is separate from the built-in name().
 */
package com.drametia.mole.zbfx.basic.model;

/** Relation between a match field and its values: equal, contain or not equal. */
public enum Relation {
	EQUALS("=", "等于"),
	CONTAIN("包含", "包含"),
	NO_EQUALS("<>", "不等于");

	private String code;
	private String name;

	private Relation(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public static Relation getByCode(String code) {
		for (Relation relation : values()) {
			// Either form is accepted: "<>" and "NO_EQUALS" both give NO_EQUALS, while null or an
			// unknown string gives null.
			if (relation.code.equals(code) || relation.name().equals(code)) {
				return relation;
			}
		}
		return null;
	}
}
