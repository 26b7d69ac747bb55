/*
 * A summed cost table for measures whose rows are themselves StepCostTabSum, so the kind carries
 * down to the rows. Its base value can be set from a number that may be null.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;

/** The summed table of the rate-based measures (措施项目, CS). */
public class StepCostTabSum extends CostTabSum {

	public StepCostTabSum() {
	}

	public StepCostTabSum(CostItem owner, String code) {
		super(owner, code);
	}

	public void setBaseValue(Double baseValue) {
		// A null base value counts as 0.
		setBaseExpressionValue(baseValue == null ? 0 : baseValue.doubleValue());
	}

	@Override
	protected CostTabSum createRow(CalcCostItem line) {
		StepCostTabSum row = new StepCostTabSum();
		row.fillFrom(line);
		return row;
	}
}
