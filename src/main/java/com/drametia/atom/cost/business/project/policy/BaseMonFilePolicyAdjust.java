/*
 * Plain bean holding two file names as strings. It does no loading or checking of its own, so
 * whoever reads it resolves and opens the files.
 */
package com.drametia.atom.cost.business.project.policy;

/** A policy's material base price adjustment: the base price file and the file of the adjusted prices. */
public class BaseMonFilePolicyAdjust {

	private String baseMonFileName;

	private String adjustMonFileName;

	public String getBaseMonFileName() {
		return baseMonFileName;
	}

	public void setBaseMonFileName(String baseMonFileName) {
		this.baseMonFileName = baseMonFileName;
	}

	public String getAdjustMonFileName() {
		return adjustMonFileName;
	}

	public void setAdjustMonFileName(String adjustMonFileName) {
		this.adjustMonFileName = adjustMonFileName;
	}
}
