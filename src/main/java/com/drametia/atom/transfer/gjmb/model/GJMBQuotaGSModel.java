/*
 * Mutable bean holding four strings: a quota definition and quota number plus the gj and mb
 * values. All start null and are set and read independently, with no checks.
 */
package com.drametia.atom.transfer.gjmb.model;

/** Component and template of a quota. */
public class GJMBQuotaGSModel {
	private String quotaDef;
	private String quotaNo;
	private String gj;
	private String mb;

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

	public String getGj() {
		return gj;
	}

	public void setGj(String gj) {
		this.gj = gj;
	}

	public String getMb() {
		return mb;
	}

	public void setMb(String mb) {
		this.mb = mb;
	}

}
