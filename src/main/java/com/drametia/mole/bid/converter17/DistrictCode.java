/*
 * Plain holder with no checks; both fields stay null until set.
 */
package com.drametia.mole.bid.converter17;

/** A district of the material-source code list: its code and its name. */
public class DistrictCode {
	private String code;
	private String name;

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
}
