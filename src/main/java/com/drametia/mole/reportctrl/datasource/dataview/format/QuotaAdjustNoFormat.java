/*
 * Shows a quota's adjustment number prefixed with PrintCons.Adjust and ignores the field value. It
 * returns an empty string when adjustment is not visible or the number is empty.
 */
package com.drametia.mole.reportctrl.datasource.dataview.format;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.support.tools.StringUtil;

public class QuotaAdjustNoFormat implements IJRFieldValueFormat {

	public String format(Object bean, String fieldTitle, Object value) {
		String hsCode = "";
		Quota quota = (Quota) bean;
		if (quota.adjustVisible())
			hsCode = quota.getAdjustNoString();
		if (StringUtil.isStringEmptyOrNull(hsCode))
			return "";
		return new StringBuilder(String.valueOf(PrintCons.Adjust)).append(quota.getAdjustNoString()).toString();
	}

}
