/*
 * A cost table that builds FlatCalcCostItem lines for addRemoveFeeItem. It counts as A mode when
 * any line has a level above 1, or else by CostTab's nesting test.
 */
package com.drametia.atom.core.costlib.costitem.flat;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;

/** A cost table whose lines are a flat list of FlatCalcCostItem with outline levels. */
public class FlatCostTab extends CostTab {

	@Override
	public CalcCostItem createCalcCostItem() {
		return new FlatCalcCostItem();
	}

	@Override
	public boolean isAMode() {
		if (items == null) {
			return false;
		}
		for (BaseItem item : items) {
			if (item instanceof FlatCalcCostItem && ((FlatCalcCostItem) item).getLevel() > 1) {
				return true;
			}
		}
		return super.isAMode();
	}
}
