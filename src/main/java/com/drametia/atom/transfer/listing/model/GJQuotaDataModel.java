/*
 * Bean for a quota attached to a component, holding its number, name, unit, a quantity and a calc
 * flag.
 */
package com.drametia.atom.transfer.listing.model;

/** Quota of a component material (构件定额). */
public class GJQuotaDataModel {
	private String number;
	private String name;
	private String unit;
	/**
	 * qty and calc are primitives, so a new row has quantity 0.0 and calc false until set; nothing
	 * here uses calc to change qty.
	 */
	private double qty;
	private boolean calc;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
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

	public double getQty() {
		return qty;
	}

	public void setQty(double qty) {
		this.qty = qty;
	}

	public boolean isCalc() {
		return calc;
	}

	public void setCalc(boolean calc) {
		this.calc = calc;
	}

}
