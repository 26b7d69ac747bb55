/*
 * Bean holding a material code, price text, pre-tax price text and a source, all as strings, and
 * exposing a public clone.
 */
package com.drametia.atom.transfer.listing.model;

/** Price of one material in a price period file; the price text may be stored encrypted. */
public class PeriodInfo implements Cloneable {
	private String code;
	private String priceStr;
	private String beforeTaxPrice;
	private String source;

	/**
	 * Returns a field-by-field copy from Object.clone. Because the class implements Cloneable, the
	 * declared CloneNotSupportedException is not thrown here, and since every field is a String
	 * the copy shares only immutable values.
	 */
	@Override
	public PeriodInfo clone() throws CloneNotSupportedException {
		return (PeriodInfo) super.clone();
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getPriceStr() {
		return priceStr;
	}

	public void setPriceStr(String priceStr) {
		this.priceStr = priceStr;
	}

	public String getBeforeTaxPrice() {
		return beforeTaxPrice;
	}

	public void setBeforeTaxPrice(String beforeTaxPrice) {
		this.beforeTaxPrice = beforeTaxPrice;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

}
