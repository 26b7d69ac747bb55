/*
 * Cost table that creates ZYGCZGCostItem lines for each new provisional speciality work row.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costlib.costitem.CostTab;

/** The table of 专业工程暂估价 (provisional speciality works) of a spec listing. */
public class ZYGCZGCost extends CostTab {

	@Override
	public ZYGCZGCostItem createCalcCostItem() {
		return new ZYGCZGCostItem();
	}
}
