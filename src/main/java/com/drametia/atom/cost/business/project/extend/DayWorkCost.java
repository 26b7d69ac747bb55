/*
 * Cost table that creates DayWorkCostItem lines, so new rows calculate quantity times price.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costlib.costitem.CostTab;

/** The table of 计日工 (day work) of a spec listing. */
public class DayWorkCost extends CostTab {

	@Override
	public DayWorkCostItem createCalcCostItem() {
		return new DayWorkCostItem();
	}
}
