/*
 * One row of a brand table: a material's name, unit, spec and price, its chosen brand and maker,
 * an optional second brand and maker, and a remark. All fields start null or zero and change only
 * through the setters.
 */
package com.drametia.atom.cost.business.listing;

/** One row of a project's brand table: a material with its chosen and optional brand. */
public class BrandDetail {

	private String name;

	private String calcUnit;

	private String mspec;

	private double price;

	private String brandName;

	private String factory;

	/**
	 * Pairs with optionalFactory the way brandName pairs with factory.
	 */
	private String optionalBrandName;

	private String optionalFactory;

	private String remark;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCalcUnit() {
		return calcUnit;
	}

	public void setCalcUnit(String calcUnit) {
		this.calcUnit = calcUnit;
	}

	public String getMspec() {
		return mspec;
	}

	public void setMspec(String mspec) {
		this.mspec = mspec;
	}

	public double getPrice() {
		return price;
	}

	/**
	 * A null price is stored as zero; the getter returns a primitive, never null.
	 */
	public void setPrice(Double price) {
		this.price = price == null ? 0 : price.doubleValue();
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public String getFactory() {
		return factory;
	}

	public void setFactory(String factory) {
		this.factory = factory;
	}

	public String getOptionalBrandName() {
		return optionalBrandName;
	}

	public void setOptionalBrandName(String optionalBrandName) {
		this.optionalBrandName = optionalBrandName;
	}

	public String getOptionalFactory() {
		return optionalFactory;
	}

	public void setOptionalFactory(String optionalFactory) {
		this.optionalFactory = optionalFactory;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
