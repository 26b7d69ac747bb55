/*
 * Removes one occurrence of removeExpr, with its sign when it has one, from the base expression of
 * a fee line, and appends it back at the end on undo. The removed term is remembered per table in
 * an identity map and also in removedTerm, which is the only record a saved project keeps.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.CalcObj;

import java.util.IdentityHashMap;
import java.util.Map;

/** Takes a term (e.g. "YCJKF") out of the base expression of the fee line of a fee code. */
public class CostTabPolicyRemoveFeeBase extends CostTabPolicy {

	private String removeExpr;

	private String removedTerm;

	/** The term taken out of each table; not saved with the project (a loaded one has only removedTerm). */
	private transient Map<CostTab, String> removedTerms;

	private Map<CostTab, String> getRemovedTerms() {
		if (removedTerms == null) {
			removedTerms = new IdentityHashMap<CostTab, String>();
		}
		return removedTerms;
	}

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
		// The signed forms are tried first, so "+X" or "-X" leaves with its sign. The bare name is
		// the fallback, for a term with no sign before it.
		String[] terms = { "+" + removeExpr, "-" + removeExpr, removeExpr };
		for (String term : terms) {
			int index = expr.indexOf(term);
			// A match followed by a name character is part of a longer name, e.g. X inside XY, so
			// the search moves on. A bare match preceded by a name character is skipped the same
			// way.
			while (index >= 0 && (index + term.length() < expr.length() && CalcObj.isNamePart(expr.charAt(index + term.length()))
					|| term.equals(removeExpr) && index > 0 && CalcObj.isNamePart(expr.charAt(index - 1)))) {
				index = expr.indexOf(term, index + 1);
			}
			if (index >= 0) {
				removedTerm = term;
				getRemovedTerms().put(tab, term);
				item.setBaseExpression(expr.substring(0, index) + expr.substring(index + term.length()));
				return;
			}
		}
	}

	@Override
	public void undoFrom(CostTab tab) {
		CalcCostItem item = tab.getItemByCode(getFeeCode());
		// A loaded project knows only the term saved with it, which goes back to the first table undone.
		String removedTerm = getRemovedTerms().isEmpty() ? this.removedTerm : getRemovedTerms().remove(tab);
		if (item == null || removedTerm == null) {
			return;
		}
		String expr = item.getBaseExpression() == null ? "" : item.getBaseExpression();
		// Undo appends at the end, not at the old position, and gives a bare term a "+" unless the
		// expression is empty. E.g. removing "+X" from "A+X" leaves "A", and undo gives "A+X"
		// again; a bare "X" taken from a line now reading "B" comes back as "B+X".
		String term = removedTerm.startsWith("+") || removedTerm.startsWith("-") || expr.length() == 0 ? removedTerm
				: "+" + removedTerm;
		item.setBaseExpression(expr + term);
		if (getRemovedTerms().isEmpty()) {
			this.removedTerm = null;
		}
	}
}
