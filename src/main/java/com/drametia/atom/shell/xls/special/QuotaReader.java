/*
 * Plain holder of one quota row's text values, each trimmed as FXBHelper reads them. It is also
 * the base of ListingReader, which adds the feature and quota list.
 */
package com.drametia.atom.shell.xls.special;

/** A quota row read from an analysis sheet; qty is kept as text since it may become an expression. */
public class QuotaReader {

	/**
	 * For listing rows FXBHelper removes line breaks from it, so it can be used as the match key
	 * against the 05 sheet.
	 */
	private String code;

	private String name;

	private String unit;

	/**
	 * For a listing, applyQty may replace the sheet text with a number's text form, such as
	 * "12.0".
	 */
	private String qty;

	/**
	 * Read from the "综合单价" column.
	 */
	private String price;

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

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
}
