/*
 * A plain holder for one material type name and its rate, which defaults to 0.
 */
package com.drametia.atom.cost.business.priceFix;

/** A price-limit rate for one material type, read from a price-fix file. */
public class MatePriceFix {

	private String name;

	private double fixRate;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getFixRate() {
		return fixRate;
	}

	public void setFixRate(double fixRate) {
		this.fixRate = fixRate;
	}
}
