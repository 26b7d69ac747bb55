/*
 * A listing row: the quota fields it inherits hold the row's code, name, unit, quantity and price,
 * plus the feature text. It keeps its quota rows in the order FXBHelper met them.
 */
package com.drametia.atom.shell.xls.special;

import java.util.ArrayList;
import java.util.List;

/** A listing row read from an analysis sheet: a row's code, name, unit, qty and price, its feature and the quota rows below it. */
public class ListingReader extends QuotaReader {

	/**
	 * Taken from the "项目特征" column, trimmed.
	 */
	private String feature;

	/**
	 * Starts empty and never null unless replaced through the setter; FXBHelper appends to it
	 * directly.
	 */
	private List<QuotaReader> quotas = new ArrayList<QuotaReader>();

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	public List<QuotaReader> getQuotas() {
		return quotas;
	}

	public void setQuotas(List<QuotaReader> quotas) {
		this.quotas = quotas;
	}
}
