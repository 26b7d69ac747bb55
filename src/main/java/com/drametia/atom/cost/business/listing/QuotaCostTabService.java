/*
 * Returns the name of the quota's cost table, or "" when the quota has no table or the table has
 * no name.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costlib.costitem.CostTab;

/** The name of the cost table a quota is priced with. */
public class QuotaCostTabService {

	public static String getQuotaCostTabName(Quota quota) {
		CostTab tab = quota.getCostTab();
		return tab == null || tab.getName() == null ? "" : tab.getName();
	}
}
