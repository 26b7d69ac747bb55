package com.drametia.atom.shell.xls.special;

import java.util.ArrayList;
import java.util.List;

/** A listing row read from an analysis sheet with the quota rows below it. */
public class ListingReader {

	private String code;

	private String name;

	private String feature;

	private String unit;

	private String qty;

	private String price;

	private List<QuotaReader> quotas = new ArrayList<QuotaReader>();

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

	public List<QuotaReader> getQuotas() {
		return quotas;
	}

	public void setQuotas(List<QuotaReader> quotas) {
		this.quotas = quotas;
	}
}
