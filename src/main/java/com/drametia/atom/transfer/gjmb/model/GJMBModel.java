/*
 * Mutable bean of three string fields (template number, name and type) with no validation; every
 * field stays null until its setter runs.
 */
package com.drametia.atom.transfer.gjmb.model;

/** Component template (构件模板). */
public class GJMBModel {
	private String gjmbNo;
	private String gjmbName;
	private String type;

	public String getGjmbNo() {
		return gjmbNo;
	}

	public void setGjmbNo(String gjmbNo) {
		this.gjmbNo = gjmbNo;
	}

	public String getGjmbName() {
		return gjmbName;
	}

	public void setGjmbName(String gjmbName) {
		this.gjmbName = gjmbName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
