/*
 * Plain holder of a standard adjustment's id, name, expression and the text shown at the quota.
 * AdjustDataModel extends it with a memo.
 */
package com.drametia.atom.transfer.adjust.model;

/** Standard adjustment of a quota. */
public class StdAdjustDataModel {
	/**
	 * An int id, while the enterprise listing models use long ids.
	 */
	private int id;
	private String name;
	private String expr;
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

	public String getDispAtQuota() {
		return dispAtQuota;
	}

	public void setDispAtQuota(String dispAtQuota) {
		this.dispAtQuota = dispAtQuota;
	}

}
