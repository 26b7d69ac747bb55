/*
 * A flat fee line with an outline level that defaults to 1, also for a null Integer. It adds
 * setters that change the rate or the base text without disturbing the calculated numbers.
 */
package com.drametia.atom.core.costlib.costitem.flat;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;

/** A fee line of a flat cost table: its place in the outline is a level number instead of nesting. */
public class FlatCalcCostItem extends CalcCostItem {

	private int level = 1;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setLevel(Integer level) {
		this.level = level == null ? 1 : level.intValue();
	}

	public void restore() {
		setRate(getDefaultRate());
		setCalced(false);
	}

	/**
	 * Keeps the current total, so the new rate shows without recalculating.
	 */
	public void onlySetRate(double rate) {
		double total = getTotal();
		setRate(rate);
		setTotal(total);
	}

	/**
	 * Keeps the last evaluated base value while the expression text changes.
	 */
	public void onlySetBaseExpression(String expr) {
		double value = getBaseValue();
		getBase().setExpr(expr);
		getBase().setValue(value);
	}

	public int getItemIndex() {
		CostTab tab = getOwnerCostTab();
		return tab == null ? -1 : tab.indexOf(this);
	}
}
