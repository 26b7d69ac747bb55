/*
 * Bean tying a template number to a quota, named by definition and number, and carrying a coef
 * value; the strings start null and are not checked.
 */
package com.drametia.atom.transfer.gjmb.model;

/** Quota of a component template (构件模板). */
public class GJMBQuotaModel {
	private String gjmbNo;
	private String quotaDef;
	private String quotaNo;
	/**
	 * Primitive double, so a coefficient that was never set reads as 0.0 rather than null.
	 */
	private double coef;

	public String getGjmbNo() {
		return gjmbNo;
	}

	public void setGjmbNo(String gjmbNo) {
		this.gjmbNo = gjmbNo;
	}

	public String getQuotaDef() {
		return quotaDef;
	}

	public void setQuotaDef(String quotaDef) {
		this.quotaDef = quotaDef;
	}

	public String getQuotaNo() {
		return quotaNo;
	}

	public void setQuotaNo(String quotaNo) {
		this.quotaNo = quotaNo;
	}

	public double getCoef() {
		return coef;
	}

	public void setCoef(double coef) {
		this.coef = coef;
	}

}
