/*
 * Every field, the amounts included, is kept as a String, so values arrive already formatted and
 * nothing here derives total from qty and price.
 */
package com.drametia.mole.reportctrl.model;

/** A row of the fixed-asset investment (固定投资) report: WBS code, discipline code, name, quantity, price and total as printed text. */
public class GDTZGLDataModel {
	/**
	 * By JavaBeans naming, the property behind getWBSCode is WBSCode, not wBSCode, because its
	 * first two letters are capitals; property-based lookups see it under that form.
	 */
	private String WBSCode;
	private String disCode;
	private String name;
	private String feature;
	private String unit;
	private String qty;
	private String price;
	private String total;
	private String remark;

	public String getWBSCode() {
		return WBSCode;
	}

	public void setWBSCode(String WBSCode) {
		this.WBSCode = WBSCode;
	}

	public String getDisCode() {
		return disCode;
	}

	public void setDisCode(String disCode) {
		this.disCode = disCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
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

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
