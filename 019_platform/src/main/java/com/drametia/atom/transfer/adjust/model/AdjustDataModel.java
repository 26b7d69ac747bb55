package com.drametia.atom.transfer.adjust.model;

/** Quota adjustment (换算) of a quota library. */
public class AdjustDataModel {
	private int id;
	private String name;
	private String expr;
	private String memo;
	private String dispAtQuota;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExpr() {
		return expr;
	}

	public void setExpr(String expr) {
		this.expr = expr;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getDispAtQuota() {
		return dispAtQuota;
	}

	public void setDispAtQuota(String dispAtQuota) {
		this.dispAtQuota = dispAtQuota;
	}

}
