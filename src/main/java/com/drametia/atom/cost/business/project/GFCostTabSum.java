/*
 * Sums a fee table's lines into rows of its own kind. Through merge, it also builds a separate
 * CostTabSum for one code, and that table's total becomes this table's total. getSjCost stays null
 * until merge has run, and each call to merge replaces it.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;

/** The summed fee table of 规费 (GF) or 税金 (SJ); merge("SJ") keeps the tax lines apart as its tax cost. */
public class GFCostTabSum extends CostTabSum {

	private CostTabSum sjCost;

	public GFCostTabSum(CostItem owner, String code) {
		super(owner, code);
	}

	public void setBaseValue(double baseValue) {
		setBaseExpressionValue(baseValue);
	}

	public void setBaseValue(Double baseValue) {
		// A null base counts as 0.
		setBaseExpressionValue(baseValue == null ? 0 : baseValue.doubleValue());
	}

	public CostTabSum getSjCost() {
		return sjCost;
	}

	@Override
	protected CostTabSum createRow(CalcCostItem line) {
		// Rows carry no owner or code of their own; their data comes from fillFrom.
		GFCostTabSum row = new GFCostTabSum(null, null);
		row.fillFrom(line);
		return row;
	}

	/** Sums the tables of that code into a tax cost whose rows are the summed lines. */
	public void merge(String code) {
		sjCost = new CostTabSum(getSumOwner(), code);
		sjCost.mergeCostTabs();
		setTotal(sjCost.getTotal());
	}
}
