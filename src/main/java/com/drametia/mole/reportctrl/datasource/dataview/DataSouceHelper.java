/*
 * Returns the first CostItem held by a FullCostItem, or null when CollectionUtil finds its list
 * empty, so callers must check for null.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.calc.FullCostItem;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * <p>
 * Description:  获取公用的方法<br>
 * </p>
 */
public class DataSouceHelper {
	public static CostItem getCostItem(FullCostItem fullCostItem) {
		List<CostItem> costItems = fullCostItem.getCostItems();
		if (CollectionUtil.isEmpty(costItems)) {
			return null;
		}
		return costItems.get(0);
	}
}
