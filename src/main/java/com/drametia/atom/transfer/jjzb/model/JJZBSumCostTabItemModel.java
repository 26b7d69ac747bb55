/*
 * Bean holding an item's code, name and a calcRCJ flag; the flag is a primitive boolean, so it
 * reads false when never set.
 */
package com.drametia.atom.transfer.jjzb.model;

/** Summary fee item of an indicator sheet. */
public class JJZBSumCostTabItemModel {
	private String code;
	private String name;
	private boolean calcRCJ;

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

	public boolean isCalcRCJ() {
		return calcRCJ;
	}

	public void setCalcRCJ(boolean calcRCJ) {
		this.calcRCJ = calcRCJ;
	}

}
