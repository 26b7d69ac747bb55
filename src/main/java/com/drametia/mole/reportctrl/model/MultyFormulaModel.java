/*
 * A plain bean with no logic. Each row keeps a numeric qty and a separately set text formatQty,
 * and nothing here keeps the two in step.
 */
package com.drametia.mole.reportctrl.model;

/** A row of the quantity-formula report: a listing or quota with its formula, or one of its quantity expressions. */
public class MultyFormulaModel {
	private String sno;
	private String code;
	private String name;
	private String unit;
	private double qty;
	private String formatQty;
	private String formula;
	private String position;
	/**
	 * collect and listingOrquota are plain flags that stay false until set.
	 */
	private boolean collect;
	private boolean listingOrquota;

	public String getSno() {
		return sno;
	}

	public void setSno(String sno) {
		this.sno = sno;
	}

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

	public double getQty() {
		return qty;
	}

	public void setQty(double qty) {
		this.qty = qty;
	}

	public String getFormatQty() {
		return formatQty;
	}

	public void setFormatQty(String formatQty) {
		this.formatQty = formatQty;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public boolean isCollect() {
		return collect;
	}

	public void setCollect(boolean collect) {
		this.collect = collect;
	}

	public boolean isListingOrquota() {
		return listingOrquota;
	}

	public void setListingOrquota(boolean listingOrquota) {
		this.listingOrquota = listingOrquota;
	}
}
