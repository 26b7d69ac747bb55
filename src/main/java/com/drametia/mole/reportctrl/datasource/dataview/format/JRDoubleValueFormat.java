/*
 * Turns null into an empty string, hands a Double to StringUtil.formatDoubleValue and prints any
 * other value with String.valueOf.
 */
package com.drametia.mole.reportctrl.datasource.dataview.format;

import com.drametia.support.tools.StringUtil;

/** 控制小数位数 */
public class JRDoubleValueFormat implements IJRFieldValueFormat {

	public Object format(Object bean, String fieldTitle, Object value) {
		if (value == null)
			return "";
		else if (value instanceof Double) {
			return StringUtil.formatDoubleValue((Double) value);
		} else
			return String.valueOf(value);
	}

}
