/*
 * Serializable pair of an option number and an option name. Both are strings, both stay null until
 * set, and no checks or defaults are applied.
 */
package com.drametia.mole.commonservice.falleffect.model;

import java.io.Serializable;

/** An option of a fall-effect (降效) condition: its number and its name. */
public class JXOption implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Kept as text, so a number such as "01" keeps its leading zero.
	 */
	private String optionNo;
	private String optionName;

	public String getOptionNo() {
		return optionNo;
	}

	public void setOptionNo(String optionNo) {
		this.optionNo = optionNo;
	}

	public String getOptionName() {
		return optionName;
	}

	public void setOptionName(String optionName) {
		this.optionName = optionName;
	}
}
