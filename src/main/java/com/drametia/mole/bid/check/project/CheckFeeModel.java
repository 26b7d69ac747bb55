/*
 * Leaf row of the fee check, pairing a bid-file fee with the values from the project.
 */
package com.drametia.mole.bid.check.project;

/** A fee check result: the bid-file fee and the rate and total found in the project. */
public class CheckFeeModel extends CheckZBDataModel {
	private CheckZBFeeData feeData;
	/**
	 * rate and total stay null until set.
	 */
	private Double rate;
	private Double total;

	public CheckZBFeeData getFeeData() {
		return feeData;
	}

	public void setFeeData(CheckZBFeeData feeData) {
		this.feeData = feeData;
	}

	public Double getRate() {
		return rate;
	}

	public void setRate(Double rate) {
		this.rate = rate;
	}

	public Double getTotal() {
		return total;
	}

	public void setTotal(Double total) {
		this.total = total;
	}

	/**
	 * Reports false, so this model never counts as a group.
	 */
	@Override
	public boolean isGroup() {
		return false;
	}
}
