/*
 * Builds the summary rows of provisional speciality works: each row is filled from a cost line,
 * and a line of the ZYGCZGCostItem type also hands over its unit.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.extend.ZYGCZGCostItem;

/** The provisional speciality works (专业工程暂估价, ZYGCZGJ) of a unit project's spec listings. */
public class ZYGCZGCostTabSum extends CostTabSum {

	public ZYGCZGCostTabSum(CostItem owner, String code) {
		super(owner, code);
	}

	/** The works' content (工程内容). */
	public String getContent() {
		return getWorkContent();
	}

	@Override
	protected CostTabSum createRow(CalcCostItem line) {
		// Rows are made without owner or code, and fillFrom then supplies the line's data.
		ZYGCZGCostTabSum row = new ZYGCZGCostTabSum(null, null);
		row.fillFrom(line);
		if (line instanceof ZYGCZGCostItem) {
			row.setUnit(((ZYGCZGCostItem) line).getUnit());
		}
		return row;
	}
}
