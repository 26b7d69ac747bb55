/*
 * Bean holding a group id, an addQty flag and a ratio; no field is validated.
 */
package com.drametia.atom.transfer.jjzb.model;

/** Group membership of a listing, quota or material in an indicator sheet. */
public class JJZBCalcItemModel {
	private String grpID;
	/**
	 * Primitives: a new instance reads addQty as false and ratio as 0.0 until they are set.
	 */
	private boolean addQty;
	private double ratio;

	public String getGrpID() {
		return grpID;
	}

	public void setGrpID(String grpID) {
		this.grpID = grpID;
	}

	public boolean isAddQty() {
		return addQty;
	}

	public void setAddQty(boolean addQty) {
		this.addQty = addQty;
	}

	public double getRatio() {
		return ratio;
	}

	public void setRatio(double ratio) {
		this.ratio = ratio;
	}

}
