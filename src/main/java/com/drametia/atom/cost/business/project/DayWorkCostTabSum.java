/*
 * Builds day work summary rows: createRow copies unit, quantity and price from a DayWorkCostItem,
 * and addFrom merges further lines into the row.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;

/** The day work (计日工, JRG) of a unit project's spec listings, with each line's quantity and price. */
public class DayWorkCostTabSum extends CostTabSum {

	private double qty;

	private double price;

	public DayWorkCostTabSum(CostItem owner, String code) {
		super(owner, code);
	}

	public double getQty() {
		return qty;
	}

	public double getPrice() {
		return price;
	}

	@Override
	protected CostTabSum createRow(CalcCostItem line) {
		DayWorkCostTabSum row = new DayWorkCostTabSum(null, null);
		row.fillFrom(line);
		if (line instanceof DayWorkCostItem) {
			DayWorkCostItem item = (DayWorkCostItem) line;
			row.setUnit(item.getUnit());
			row.qty = item.getQty();
			// Other line types get only what fillFrom copies; quantity and price stay 0.
			row.price = item.getPrice();
		}
		return row;
	}

	@Override
	protected void addFrom(CalcCostItem line) {
		super.addFrom(line);
		if (line instanceof DayWorkCostItem) {
			// Only quantity is summed, e.g. 2 and 3 give 5; the price stays the one createRow took
			// from the first line.
			qty += ((DayWorkCostItem) line).getQty();
		}
	}
}
