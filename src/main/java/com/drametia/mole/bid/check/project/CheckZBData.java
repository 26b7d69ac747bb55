/*
 * Fields start as empty strings, so getters return "" rather than null unless a setter stores
 * null.
 */
package com.drametia.mole.bid.check.project;

/** A quota or equipment row read from a bid (ZB/XML) file for checking against the project. */
public class CheckZBData {
	private String code = "";
	private String name = "";
	private String unit = "";
	/**
	 * The quantity is kept as the text that was read, not parsed to a number.
	 */
	private String qty = "";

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

	public String getQty() {
		return qty;
	}

	public void setQty(String qty) {
		this.qty = qty;
	}
}
