/*
 * Deletes the line of a fee code from each table it is applied to, and keeps the table, line and
 * position in memory so undo can put the line back.
 */
package com.drametia.atom.cost.business.project.policy;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;

/** Removes the fee line of a fee code from a cost table; undoing puts it back where it was. */
public class CostTabPolicyRemoveFee extends CostTabPolicy {

	private List<RemovedLine> removed = new ArrayList<RemovedLine>();

	private List<RemovedLine> getRemoved() {
		if (removed == null) {
			removed = new ArrayList<RemovedLine>();
		}
		return removed;
	}

	@Override
	public void applyTo(CostTab tab) {
		// The index is read before deleting because undo reinserts at that position.
		int index = tab.getItemIndexByCode(getFeeCode());
		if (index < 0) {
			return;
		}
		CalcCostItem item = tab.getItemByCode(getFeeCode());
		tab.delete(item);
		getRemoved().add(new RemovedLine(tab, item, index));
	}

	@Override
	public void undoFrom(CostTab tab) {
		List<RemovedLine> lines = getRemoved();
		// This table's lines are put back last removed first, so each returns to the index it had
		// when it was removed.
		for (int i = lines.size() - 1; i >= 0; i--) {
			RemovedLine line = lines.get(i);
			// Tables are matched by identity, not by equals.
			if (line.tab == tab) {
				tab.insert(line.index, line.item);
				lines.remove(i);
			}
		}
	}

	/** A line taken out of a table, with its place. */
	static class RemovedLine {
		final CostTab tab;

		final CalcCostItem item;

		final int index;

		RemovedLine(CostTab tab, CalcCostItem item, int index) {
			this.tab = tab;
			this.item = item;
			this.index = index;
		}
	}
}
