/*
 * Bean for one market price of a material, holding its code, price, source, vendor name and a
 * registration date.
 */
package com.drametia.atom.transfer.listing.model;

import java.util.Date;

/** Market price of a material from one price file (信息价). */
public class MatePriceDataModel {
	private String code;
	/**
	 * Primitive double, so a price that was never set reads as 0.0.
	 */
	private double price;
	private String source;
	private String vendorName;
	/**
	 * The Date is stored and returned as the same mutable object, so changing it through
	 * getRegisterDate also changes this record.
	 */
	private Date registerDate;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public Date getRegisterDate() {
		return registerDate;
	}

	public void setRegisterDate(Date registerDate) {
		this.registerDate = registerDate;
	}

}
