/*
 * Cost line holding a unit, quantity and price. Its calculation either totals its sub lines or
 * multiplies quantity by price, then rounds the result and marks the line calculated.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;

/** One day-work line (计日工): quantity times price, or the sum of its sub lines when it has any. */
public class DayWorkCostItem extends CalcCostItem {

	private String unit;

	private double qty;

	private double price;

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public double getQty() {
		return qty;
	}

	public void setQty(double qty) {
		this.qty = qty;
	}

	/**
	 * A null quantity, for example from an empty cell, is stored as 0.
	 */
	public void setQty(Double qty) {
		this.qty = qty == null ? 0 : qty.doubleValue();
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	@Override
	public double calcInTab(CostTab tab, IScript env, CostItem tabOwner, IProjectParam projParam) {
		double total;
		// A parent line adds its children's stored totals and ignores its own quantity and price,
		// so the children must be calculated first. Children that are not CostItem are skipped.
		if (hasChildren()) {
			total = 0;
			for (BaseItem item : getChildren()) {
				if (item instanceof CostItem) {
					total += ((CostItem) item).getTotal();
				}
			}
		} else {
			// For example, 8 at a price of 120.5 gives 964.0, which is then rounded to
			// DEFAULT_TOTAL_DEC places.
			total = qty * price;
		}
		setTotal(FuncMath.roundFloatTo(total, DEFAULT_TOTAL_DEC));
		setCalced(true);
		return getTotal();
	}
}
