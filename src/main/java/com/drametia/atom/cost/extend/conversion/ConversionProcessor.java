/*
 * Joins the non-blank conversion terms of an imported row into one concrete adjustment on a quota
 * and applies it.
 */
package com.drametia.atom.cost.extend.conversion;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;

/** Applies a conversion (砼换算) read from an imported file to a quota: values are the quota code followed by the conversion terms. */
public class ConversionProcessor {

	/**
	 * values[0] is skipped, so {code, " a ", "", "b"} gives "a,b". Fewer than two values, or only
	 * blank terms, add nothing. A BusinessException from doAdjust is printed, and the adjustment
	 * stays in the list.
	 */
	public static void processConversion(Quota quota, String[] values) {
		if (quota == null || values == null || values.length < 2) {
			return;
		}
		StringBuilder expr = new StringBuilder();
		for (int i = 1; i < values.length; i++) {
			if (values[i] == null || values[i].trim().length() == 0) {
				continue;
			}
			if (expr.length() > 0) {
				expr.append(',');
			}
			expr.append(values[i].trim());
		}
		if (expr.length() == 0) {
			return;
		}
		quota.getQuotaAdjustList().addAdjust(expr.toString(), QuotaAdjust.CONCRETE_ADJUST, null);
		try {
			quota.doAdjust();
		} catch (BusinessException e) {
			e.printStackTrace();
		}
	}
}
