/*
 * Bean pairing an integer rule code, which is 0 until set, with the rule's name.
 */
package com.drametia.atom.transfer.listing.model;

/** Measure rule (计算规则) of a listing library. */
public class MeasureRuleDataModel {
	private int code;
	private String name;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
