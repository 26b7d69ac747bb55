/*
 * Bean pairing an integer work-content code, which is 0 until set, with its name.
 */
package com.drametia.atom.transfer.listing.model;

/** Work content (工作内容) of a listing library. */
public class WorkContentDataModel {
	private int code;
	private String name;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
