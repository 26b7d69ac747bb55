/*
 * Builds a cost item's export name, optionally prefixed by its tag ID when the global parameter
 * EXPORT_INCLUDETAG_NAME is true (default false). A FullCostItem bean is first resolved to its
 * cost item through DataSouceHelper, and any other bean is cast straight to BaseItem. Quotas get
 * their own layout.
 */
package com.drametia.mole.reportctrl.datasource.dataview.format;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.calc.FullCostItem;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.mole.reportctrl.datasource.dataview.DataSouceHelper;

public class BaseItemNameWithTagFormat implements IJRFieldValueFormat {

	public String format(Object bean, String fieldTitle, Object value) {
		boolean listingTagName = GlobalParams.getParams().getBoolParam("EXPORT_INCLUDETAG_NAME", false);
		String name = (String) value;
		BaseItem baseItem = getBean(bean);
		// A null bean returns the raw value as is, before any tag lookup.
		if (bean == null)
			return name;
		// A quota shows the first character of its tag followed by getDisplayName, not the passed
		// value.
		if (baseItem instanceof Quota) {
			return quotaNameWithTag((Quota) baseItem,listingTagName, name);
		}
		String tagID = baseItem.getTagID();
		name = name == null ? "" : name;
		tagID = tagID == null ? "" : tagID;
		// With the flag on, tag "A" and name "Wall" give "AWall"; a null tag or name counts as
		// empty.
		return listingTagName ? new StringBuilder(tagID).append(name).toString() : name;
	}

	private String quotaNameWithTag(Quota quota, boolean listingTagName, String name) {
		if (!listingTagName) {
			return name;
		}
		StringBuilder sb = new StringBuilder();
		String tagID = quota.getTagID();
		if (tagID != null) {
			sb.append(tagID.charAt(0));
		}
		sb.append(quota.getDisplayName());
		return sb.toString();
	}

	private BaseItem getBean(Object bean) {
		if (!(bean instanceof FullCostItem))
			return (BaseItem) bean;
		FullCostItem costItem = (FullCostItem) bean;
		return DataSouceHelper.getCostItem(costItem);
	}

}
