/*
 * Appends addExpr to the base expression of a fee line and strips it off again on undo.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;

/** Appends a term (e.g. "+JGTZJJ") to the base expression of the fee line of a fee code. */
public class CostTabPolicyAddFeeBase extends CostTabPolicy {

	private String addExpr;

	public String getAddExpr() {
		return addExpr;
	}

	public void setAddExpr(String addExpr) {
		this.addExpr = addExpr;
	}

	@Override
	public void applyTo(CostTab tab) {
		CalcCostItem item = tab.getItemByCode(getFeeCode());
		if (item == null || addExpr == null) {
			return;
		}
		String expr = item.getBaseExpression() == null ? "" : item.getBaseExpression();
		// The endsWith check stops a second apply from appending twice. E.g. base "A" with "+B"
		// becomes "A+B" and stays so.
		if (!expr.endsWith(addExpr)) {
			item.setBaseExpression(expr + addExpr);
		}
	}

	@Override
	public void undoFrom(CostTab tab) {
		CalcCostItem item = tab.getItemByCode(getFeeCode());
		if (item == null || addExpr == null || item.getBaseExpression() == null) {
			return;
		}
		String expr = item.getBaseExpression();
		// Undo only strips a trailing addExpr. If later edits put text after it, the expression is
		// left as it is.
		if (expr.endsWith(addExpr)) {
			item.setBaseExpression(expr.substring(0, expr.length() - addExpr.length()));
		}
	}
}
