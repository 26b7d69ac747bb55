/*
 * Calculated cost line that adds only a unit string; its amount and calculation come unchanged
 * from CalcCostItem.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;

/** One provisional sum (暂列金额) line: an amount with its unit. */
public class InterimCostItem extends CalcCostItem {

	private String unit;

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
}
