/*
 * Plain holder. Only name starts as an empty string; costTabType, rate and value stay null until
 * set.
 */
package com.drametia.mole.bid.check.project;

/** A fee read from a 2017 bid file for checking: its name, cost-tab type, rate and value. */
public class CheckZBFeeData {
	private String name = "";
	private String costTabType;
	/**
	 * Boxed Double, so a fee without a rate or value can be told apart from one whose value is 0.
	 */
	private Double rate;
	private Double value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCostTabType() {
		return costTabType;
	}

	public void setCostTabType(String costTabType) {
		this.costTabType = costTabType;
	}

	public Double getRate() {
		return rate;
	}

	public void setRate(Double rate) {
		this.rate = rate;
	}

	public Double getValue() {
		return value;
	}

	public void setValue(Double value) {
		this.value = value;
	}
}
