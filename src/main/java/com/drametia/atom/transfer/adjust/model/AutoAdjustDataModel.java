/*
 * Plain holder of an automatic adjustment's name, unit, expression, increment, base amount, type
 * text, the quota name parts and the below-adjust flag. Nothing here checks or derives a value.
 */
package com.drametia.atom.transfer.adjust.model;

/** Automatic (incremental) adjustment of a quota. */
public class AutoAdjustDataModel {
	private String name;
	private String unit;
	private String expr;
	/**
	 * The increment and base amount default to 0 and the text fields to null until set.
	 */
	private double increment;
	private String adjustTypeStr;
	private double baseAmount;
	private String quotaNamePartBefore;
	private String quotaNamePartAfter;
	private boolean belowAdjust;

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

	public String getExpr() {
		return expr;
	}

	public void setExpr(String expr) {
		this.expr = expr;
	}

	public double getIncrement() {
		return increment;
	}

	public void setIncrement(double increment) {
		this.increment = increment;
	}

	public String getAdjustTypeStr() {
		return adjustTypeStr;
	}

	public void setAdjustTypeStr(String adjustTypeStr) {
		this.adjustTypeStr = adjustTypeStr;
	}

	public double getBaseAmount() {
		return baseAmount;
	}

	public void setBaseAmount(double baseAmount) {
		this.baseAmount = baseAmount;
	}

	public String getQuotaNamePartBefore() {
		return quotaNamePartBefore;
	}

	public void setQuotaNamePartBefore(String quotaNamePartBefore) {
		this.quotaNamePartBefore = quotaNamePartBefore;
	}

	public String getQuotaNamePartAfter() {
		return quotaNamePartAfter;
	}

	public void setQuotaNamePartAfter(String quotaNamePartAfter) {
		this.quotaNamePartAfter = quotaNamePartAfter;
	}

	public boolean isBelowAdjust() {
		return belowAdjust;
	}

	public void setBelowAdjust(boolean belowAdjust) {
		this.belowAdjust = belowAdjust;
	}

}
