/*
 * Plain bean with three string fields, each null until set. CheckResultItem.setValues fills all
 * three in one call.
 */
package com.drametia.atom.shell.project.check;

/** One line of a check result: the checked item's code and name and what the check found. */
public class BidCheckResultItem {

	private String code;

	private String name;

	private String result;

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

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
