/*
 * Rebuilds a tree from summary rows listed in order with a level each. A stack holds the open
 * ancestors, and every row is cloned and cleared before it is placed; a null list gives an empty
 * result.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.CostTabSum;

import java.util.ArrayList;
import java.util.List;

/** Turns a flat list of summary rows with levels into rows nested by level (copies; the given rows stay as they are). */
public class FlatDataToRowDataUtil {

	public List<BaseItem> getRowList(List<CostTabSum> flatRows) {
		List<BaseItem> result = new ArrayList<BaseItem>();
		if (flatRows == null) {
			return result;
		}
		List<CostTabSum> stack = new ArrayList<CostTabSum>();
		for (CostTabSum row : flatRows) {
			CostTabSum copy = copyOf(row);
			// Rows of an equal or lower level close open rows first. Levels 1, 2, 2, 1 give two
			// top rows, the first holding both level-2 rows; a jump from level 1 to level 3 still
			// nests the row under the level-1 row.
			while (!stack.isEmpty() && stack.get(stack.size() - 1).getLevel() >= copy.getLevel()) {
				stack.remove(stack.size() - 1);
			}
			if (stack.isEmpty()) {
				result.add(copy);
			} else {
				stack.get(stack.size() - 1).add(copy);
			}
			stack.add(copy);
		}
		return result;
	}

	private static CostTabSum copyOf(CostTabSum row) {
		try {
			CostTabSum copy = (CostTabSum) row.clone();
			copy.clear();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
