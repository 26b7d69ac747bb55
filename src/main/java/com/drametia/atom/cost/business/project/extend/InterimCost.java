/*
 * Cost table that creates InterimCostItem lines for each new provisional sum row.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costlib.costitem.CostTab;

/** The table of 暂列金额 (provisional sums) of a spec listing. */
public class InterimCost extends CostTab {

	@Override
	public InterimCostItem createCalcCostItem() {
		return new InterimCostItem();
	}
}
