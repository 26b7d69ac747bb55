/*
 * Extends a quota row with listing fields and owns the list of quotas under it, which
 * KWZBDataContentProvider shows as the listing's children.
 */
package com.drametia.mole.bid.check.project;

import java.util.ArrayList;
import java.util.List;

/** A listing read from a bid file for checking: its feature, main-item flag, control price and total, and its quotas. */
public class CheckZBListingData extends CheckZBData {
	private String feature = "";
	/**
	 * main defaults to false and the string fields default to "", as in CheckZBData.
	 */
	private boolean main;
	private String ctrlPrice = "";
	private String ctrlTotal = "";
	/**
	 * Starts empty. setQuotaDatas stores the reference as given, so it may become null or a list
	 * the caller still holds.
	 */
	private List<CheckZBData> quotaDatas = new ArrayList<CheckZBData>();

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	public boolean isMain() {
		return main;
	}

	public void setMain(boolean main) {
		this.main = main;
	}

	public String getCtrlPrice() {
		return ctrlPrice;
	}

	public void setCtrlPrice(String ctrlPrice) {
		this.ctrlPrice = ctrlPrice;
	}

	public String getCtrlTotal() {
		return ctrlTotal;
	}

	public void setCtrlTotal(String ctrlTotal) {
		this.ctrlTotal = ctrlTotal;
	}

	public List<CheckZBData> getQuotaDatas() {
		return quotaDatas;
	}

	public void setQuotaDatas(List<CheckZBData> quotaDatas) {
		this.quotaDatas = quotaDatas;
	}

	public void addQuotaData(CheckZBData quotaData) {
		// Recreates the list if a setter left it null, so adding never fails on a null list.
		if (quotaDatas == null) {
			quotaDatas = new ArrayList<CheckZBData>();
		}
		quotaDatas.add(quotaData);
	}
}
