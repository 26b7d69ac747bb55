/*
 * Bean for one component content row, holding gCode, mno, name, unit and a quantity.
 */
package com.drametia.atom.transfer.listing.model;

/** Content row of a component group (构件含量). */
public class GJContentDataModel {
	private String gCode;
	private String mno;
	private String name;
	private String unit;
	/**
	 * Primitive double, so a quantity that was never set reads as 0.0.
	 */
	private double qty;

	/**
	 * The accessors are named getGCode and setGCode, so JavaBeans introspection reports the
	 * property as GCode, not gCode.
	 */
	public String getGCode() {
		return gCode;
	}

	public void setGCode(String gCode) {
		this.gCode = gCode;
	}

	public String getMno() {
		return mno;
	}

	public void setMno(String mno) {
		this.mno = mno;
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

}
