package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;

/** Takes a term (e.g. "YCJKF") out of the base expression of the fee line of a fee code. */
public class CostTabPolicyRemoveFeeBase extends CostTabPolicy {

	private String removeExpr;

	private String removedTerm;

	public String getRemoveExpr() {
		return removeExpr;
	}

	public void setRemoveExpr(String removeExpr) {
		this.removeExpr = removeExpr;
	}

	@Override
	public void applyTo(CostTab tab) {
		CalcCostItem item = tab.getItemByCode(getFeeCode());
		if (item == null || removeExpr == null || item.getBaseExpression() == null) {
			return;
		}
		String expr = item.getBaseExpression();
		String[] terms = { "+" + removeExpr, "-" + removeExpr, removeExpr };
		for (String term : terms) {
			int index = expr.indexOf(term);
			if (index >= 0) {
				removedTerm = term;
				item.setBaseExpression(expr.substring(0, index) + expr.substring(index + term.length()));
				return;
			}
		}
	}

	@Override
	public void undoFrom(CostTab tab) {
		CalcCostItem item = tab.getItemByCode(getFeeCode());
		if (item == null || removedTerm == null) {
			return;
		}
		String expr = item.getBaseExpression() == null ? "" : item.getBaseExpression();
		String term = removedTerm.startsWith("+") || removedTerm.startsWith("-") || expr.length() == 0 ? removedTerm
				: "+" + removedTerm;
		item.setBaseExpression(expr + term);
		removedTerm = null;
	}
}
