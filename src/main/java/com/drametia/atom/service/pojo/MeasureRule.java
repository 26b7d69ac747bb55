package com.drametia.atom.service.pojo;

/** Row of the MeasureRule table. */
public class MeasureRule {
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
