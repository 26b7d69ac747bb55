/*
 * Keeps the summed value in the inherited total and a separate audit value, and merging adds a
 * line's amount to both.
 */
package com.drametia.atom.cost.extend.sumcost;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;

/** A row of a flat cost summary: a fee line summed over the tables of a unit or project, with its pre-audit value. */
public class FlatSumCostItem extends FlatCalcCostItem {

	/**
	 * Set from the first line of the row; each merged line's audit total is added to it.
	 */
	private double auditValue;

	public double getValue() {
		return getTotal();
	}

	public void addValue(double value) {
		setTotal(getTotal() + value);
	}

	public double getAuditValue() {
		return auditValue;
	}

	public void setAuditValue(double auditValue) {
		this.auditValue = auditValue;
	}

	public void addAuditValue(double value) {
		auditValue += value;
	}
}
