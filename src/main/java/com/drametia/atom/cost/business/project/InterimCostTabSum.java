/*
 * Builds rows of its own kind from the lines it sums, also copying the unit when the line is an
 * InterimCostItem.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.extend.InterimCostItem;

/** The provisional sums (暂列金额, ZLJE) of a unit project's spec listings. */
public class InterimCostTabSum extends CostTabSum {

	public InterimCostTabSum(CostItem owner, String code) {
		super(owner, code);
	}

	@Override
	protected CostTabSum createRow(CalcCostItem line) {
		InterimCostTabSum row = new InterimCostTabSum(null, null);
		row.fillFrom(line);
		// Other line kinds leave the row's unit as fillFrom set it.
		if (line instanceof InterimCostItem) {
			row.setUnit(((InterimCostItem) line).getUnit());
		}
		return row;
	}
}
