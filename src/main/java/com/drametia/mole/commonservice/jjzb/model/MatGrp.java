/*
 * Plain bean with three string fields for a material group and no logic. Each field stays null
 * until set, and nothing here checks codes for uniqueness.
 */
package com.drametia.mole.commonservice.jjzb.model;

/** A material group of a JJZB file: its code, its name and its unit. */
public class MatGrp {
	private String code;
	private String name;
	private String unit;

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

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
}
