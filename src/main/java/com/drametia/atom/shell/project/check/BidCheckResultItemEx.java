/*
 * Adds feature, unit and quantity to a located result. qty is a primitive double, so an unset
 * quantity reads as 0.0, and the other fields stay null until set.
 */
package com.drametia.atom.shell.project.check;

/** A located check result of a listing with the feature, unit and quantity that may be corrected. */
public class BidCheckResultItemEx extends CheckResultItem {

	private String feature;

	private String unit;

	private double qty;

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public double getQty() {
		return qty;
	}

	public void setQty(double qty) {
		this.qty = qty;
	}
}
