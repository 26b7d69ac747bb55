/*
 * Adds a row number, quota code, unit, quantity and base price to the fields inherited from
 * BaseItem; all are plain properties with no checks.
 */
package com.drametia.mole.reportctrl.model;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

/** A row of the quota detail (工程定额) report: a quota or one of its materials or labour costs; name and code are the item's own. */
public class GCDEDataModel extends BaseItem {
	private int rowNum;
	private String quotaCode;
	private String unit;
	/**
	 * qty is a double that defaults to 0, while basePrice is text, so any price formatting has to
	 * happen before it is set.
	 */
	private double qty;
	private String basePrice;

	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public String getQuotaCode() {
		return quotaCode;
	}

	public void setQuotaCode(String quotaCode) {
		this.quotaCode = quotaCode;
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

	public String getBasePrice() {
		return basePrice;
	}

	public void setBasePrice(String basePrice) {
		this.basePrice = basePrice;
	}
}
