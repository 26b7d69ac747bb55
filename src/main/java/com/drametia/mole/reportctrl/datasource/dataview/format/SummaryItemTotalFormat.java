/*
 * Number formatter for summary totals. Its precision comes from PRECISION_FORMAT_HZHJ, falling
 * back to "#.##", which formatNum hands to FormatUtil.roundDecimal with two decimals; defFormat is
 * ignored.
 */
package com.drametia.mole.reportctrl.datasource.dataview.format;

import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.StringUtil;

public class SummaryItemTotalFormat extends CommNumberFormat {

    public String getPrecisionFormat(String defFormat) {
        String preFormat = GlobalParams.getParams().getProperty("PRECISION_FORMAT_HZHJ");
        if (StringUtil.isStringEmptyOrNull(preFormat))
            preFormat = PrecisionFormat.TWO.getName();
        return preFormat;
    }
}
