/*
 * Bean holding a period file's name and period type, both strings that stay null until set.
 */
package com.drametia.atom.transfer.listing.model;

/** Price period file (信息价期数) description. */
public class ReportPeriodDataModel {
	private String name;
	private String periodType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPeriodType() {
		return periodType;
	}

	public void setPeriodType(String periodType) {
		this.periodType = periodType;
	}

}
