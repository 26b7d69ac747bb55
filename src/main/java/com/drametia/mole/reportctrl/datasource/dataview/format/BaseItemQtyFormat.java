/*
 * Number formatter for quantities. Its precision comes from PRECISION_FORMAT_QTY, falling back to
 * "#.###", which formatNum hands to FormatUtil.roundDecimal with three decimals; defFormat is
 * ignored.
 */
package com.drametia.mole.reportctrl.datasource.dataview.format;

import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.StringUtil;

public class BaseItemQtyFormat extends CommNumberFormat {

	public String getPrecisionFormat(String defFormat) {
		String preFormat = GlobalParams.getParams().getProperty("PRECISION_FORMAT_QTY");
		if (StringUtil.isStringEmptyOrNull(preFormat))
			preFormat = PrecisionFormat.THREE.getName();
		return preFormat;
	}
}
