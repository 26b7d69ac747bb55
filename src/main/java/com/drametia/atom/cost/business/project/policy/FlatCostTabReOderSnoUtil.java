/*
 * Writes outline numbers (sno) into the lines of a cost table. reOrderTab keeps one counter per
 * outline level, and each line's number joins the counters from level 1 down to its own level.
 * reOrderTabByLevel numbers a single level on its own.
 */
package com.drametia.atom.cost.business.project.policy;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;

/** Renumbers the lines of a cost table: 1, 2 ... for first-level lines and 1.1, 1.2 ... under them. */
public class FlatCostTabReOderSnoUtil {

	/** Numbers the lines by their outline level (lines of a plain table count as level 1). */
	public static void reOrderTab(CostTab tab) {
		if (tab == null) {
			return;
		}
		// counters.get(i) is the running count at level i+1 on the path to the current line.
		List<Integer> counters = new ArrayList<Integer>();
		for (BaseItem item : tab.getChildren()) {
			if (!(item instanceof CalcCostItem)) {
				continue;
			}
			// Levels below 1 are treated as 1. Children that are not CalcCostItem are skipped and
			// use no number.
			int level = item instanceof FlatCalcCostItem ? Math.max(1, ((FlatCalcCostItem) item).getLevel()) : 1;
			// Trimming deeper counters restarts the sub-numbering. Levels 1,2,2,1,2 give 1, 1.1,
			// 1.2, 2, 2.1.
			while (counters.size() > level) {
				counters.remove(counters.size() - 1);
			}
			// A skipped level is padded with 0, so level 1 followed by level 3 gives 1 and then
			// 1.0.1.
			while (counters.size() < level) {
				counters.add(Integer.valueOf(0));
			}
			counters.set(level - 1, Integer.valueOf(counters.get(level - 1).intValue() + 1));
			StringBuilder sno = new StringBuilder();
			for (int i = 0; i < counters.size(); i++) {
				if (i > 0) {
					sno.append('.');
				}
				sno.append(counters.get(i).intValue());
			}
			((CalcCostItem) item).setSno(sno.toString());
		}
	}

	/** Numbers only the lines of one level 1, 2, 3 ... in order. */
	public static void reOrderTabByLevel(FlatCostTab tab, int level) {
		if (tab == null) {
			return;
		}
		// Lines of other levels keep their old sno. Lines of the given level count up from 1 in
		// child order, whatever their parents are.
		int sno = 1;
		for (BaseItem item : tab.getChildren()) {
			if (item instanceof FlatCalcCostItem && ((FlatCalcCostItem) item).getLevel() == level) {
				((FlatCalcCostItem) item).setSno(String.valueOf(sno++));
			}
		}
	}
}
