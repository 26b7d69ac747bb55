/*
 * Cost table whose new calculated lines are ContractorCostItem instances, so each line uses the
 * value-times-rate calculation.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costlib.costitem.CostTab;

/** The table of 总承包服务费 (contractor service fees) of a spec listing. */
public class ContractorCost extends CostTab {

	@Override
	public ContractorCostItem createCalcCostItem() {
		return new ContractorCostItem();
	}
}
