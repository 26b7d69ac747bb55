/*
 * Reads progress settlement values stored on items. String values come from the extension JSON
 * properties and numbers come by name through getValueByName. getZdCoef first asks the settlement
 * service and then falls back to the material's own property.
 */
package com.drametia.atom.cost.business.ps.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;

/** Progress-settlement values kept as extension properties of items (HT_ contract, PS_ settlement ...). */
public class PSConstantUtil {

	public static final String ZD_COEF = "ZD_COEF";

	/**
	 * Returns null when the item has no extension properties or no such key.
	 */
	public static String getStringValue(BaseItem item, String key) {
		JSONObject props = item.getExtendProps();
		return props == null ? null : props.getString(key);
	}

	/**
	 * A missing value reads as 0, so it cannot be told apart from a stored 0.
	 */
	public static double getDoubleValue(BaseItem item, String key) {
		Double value = item.getValueByName(key);
		return value == null ? 0 : value.doubleValue();
	}

	/** The value named prefix_name (HT_TOTAL ...). */
	public static double getDoubleValue(BaseItem item, String prefix, String name) {
		// For example, prefix HT and name TOTAL read the value named HT_TOTAL.
		return getDoubleValue(item, prefix + "_" + name);
	}

	/** The provisional-sum coefficient of a material, from the settlement service or its own property. */
	public static double getZdCoef(Material material) {
		IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
		// The service's value wins. The ZD_COEF property is only read when the service is missing
		// or returns null.
		Double coef = service == null ? null : service.getZdCoef(material);
		if (coef == null) {
			coef = material.getValueByName(ZD_COEF);
		}
		// With neither value present the coefficient is 0.
		return coef == null ? 0 : coef.doubleValue();
	}
}
