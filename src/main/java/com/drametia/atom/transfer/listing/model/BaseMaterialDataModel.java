/*
 * Mutable base bean for material rows. It stores the descriptive strings and three separate prices
 * and adds no behaviour, so MaterialDataModel and ExtendMaterialDataModel inherit these fields and
 * accessors unchanged.
 */
package com.drametia.atom.transfer.listing.model;

/** The columns every row of a material library's material table has: name, spec, unit, kind, prices, spelling and ERP data. */
public class BaseMaterialDataModel {
	private String name;
	private String spec;
	private String unit;
	private String ctype;
	/**
	 * price, afterTaxPrice and beforeTaxPrice are primitive doubles that each default to 0.0 and
	 * are stored independently. No setter derives one price from another, so callers must keep
	 * them consistent.
	 */
	private double price;
	private String spell;
	/**
	 * The ERP code and remark are stored as given and stay null until set.
	 */
	private String erpCode;
	private String erpRemark;
	private double afterTaxPrice;
	private double beforeTaxPrice;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getCtype() {
		return ctype;
	}

	public void setCtype(String ctype) {
		this.ctype = ctype;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getSpell() {
		return spell;
	}

	public void setSpell(String spell) {
		this.spell = spell;
	}

	public String getErpCode() {
		return erpCode;
	}

	public void setErpCode(String erpCode) {
		this.erpCode = erpCode;
	}

	public String getErpRemark() {
		return erpRemark;
	}

	public void setErpRemark(String erpRemark) {
		this.erpRemark = erpRemark;
	}

	public double getAfterTaxPrice() {
		return afterTaxPrice;
	}

	public void setAfterTaxPrice(double afterTaxPrice) {
		this.afterTaxPrice = afterTaxPrice;
	}

	public double getBeforeTaxPrice() {
		return beforeTaxPrice;
	}

	public void setBeforeTaxPrice(double beforeTaxPrice) {
		this.beforeTaxPrice = beforeTaxPrice;
	}
}
