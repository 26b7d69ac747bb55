/*
 * Plain bean with two String columns, code and mno, each read and written through a getter and a
 * setter.
 */
package com.drametia.atom.service.pojo;

/** Row of the semi-finished material content table (bcpcontent). */
public class Bcpcontent {
	private String code;
	private String mno;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMno() {
		return mno;
	}

	public void setMno(String mno) {
		this.mno = mno;
	}

}
