/*
 * Number formatter for unit prices. Its precision comes from the PRECISION_FORMAT_PRICE global
 * property, falling back to "#.##", which formatNum hands to FormatUtil.roundDecimal with two
 * decimals; defFormat is ignored.
 */
package com.drametia.mole.reportctrl.datasource.dataview.format;

import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.StringUtil;

public class BaseItemPriceFormat extends CommNumberFormat {

	public String getPrecisionFormat(String defFormat) {
		String preFormat = GlobalParams.getParams().getProperty("PRECISION_FORMAT_PRICE");
		if (StringUtil.isStringEmptyOrNull(preFormat))
			preFormat = PrecisionFormat.TWO.getName();
		return preFormat;
	}
}
