/*
 * Plain bean for one group row, with four string fields and no logic. Each field stays null until
 * its setter runs, and the type string is what separates step-cost groups from listing groups.
 */
package com.drametia.mole.commonservice.jjzb.model;

/** A listing or step-cost group of a JJZB file: its number, its name, its unit and its type ("cs" for step costs). */
public class Group {
	private String grpNo;
	private String grpName;
	private String unit;
	private String grpType;

	public String getGrpNo() {
		return grpNo;
	}

	public void setGrpNo(String grpNo) {
		this.grpNo = grpNo;
	}

	public String getGrpName() {
		return grpName;
	}

	public void setGrpName(String grpName) {
		this.grpName = grpName;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getGrpType() {
		return grpType;
	}

	public void setGrpType(String grpType) {
		this.grpType = grpType;
	}
}
