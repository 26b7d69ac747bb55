/*
 * Adds work content, a unit and a stored quantity to a listing. getQty is overridden, so the
 * listing reports the quantity set here (0 until set) rather than any value the base class would
 * give.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.cost.business.listing.Listing;

/** A listing of the simulated-listing survey costs (模拟清单勘察费): its work content, unit and quantity. */
public class SLKCListing extends Listing {

	private String xmnr;

	private String unit;

	private double qty;

	public String getXMNR() {
		return xmnr;
	}

	public void setXMNR(String xmnr) {
		this.xmnr = xmnr;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	@Override
	public double getQty() {
		return qty;
	}

	public void setQty(double qty) {
		this.qty = qty;
	}
}
