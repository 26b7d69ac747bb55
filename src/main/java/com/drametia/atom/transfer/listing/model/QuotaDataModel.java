/*
 * Bean for one quota row holding number, name, unit, spec, section code, work code, conGroupNo and
 * a price.
 */
package com.drametia.atom.transfer.listing.model;

/** Quota row of a quota library. */
public class QuotaDataModel {
	private String number;
	private String name;
	private String unit;
	private String spec;
	/**
	 * sectionCode, workCode and conGroupNo are stored as given; nothing here checks them against a
	 * chapter or work-content table.
	 */
	private String sectionCode;
	private String workCode;
	private String conGroupNo;
	/**
	 * Primitive double, so a price that was never set reads as 0.0 and cannot be told apart from a
	 * real zero price.
	 */
	private double price;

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

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getSectionCode() {
		return sectionCode;
	}

	public void setSectionCode(String sectionCode) {
		this.sectionCode = sectionCode;
	}

	public String getWorkCode() {
		return workCode;
	}

	public void setWorkCode(String workCode) {
		this.workCode = workCode;
	}

	public String getConGroupNo() {
		return conGroupNo;
	}

	public void setConGroupNo(String conGroupNo) {
		this.conGroupNo = conGroupNo;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

}
