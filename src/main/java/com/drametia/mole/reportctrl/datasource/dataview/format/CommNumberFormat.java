/*
 * Base class for the numeric field formatters. format normalises the value and asks the subclass
 * for a precision pattern. formatNum then reads the digit count and the zero-fill choice from that
 * pattern and produces the text.
 */
package com.drametia.mole.reportctrl.datasource.dataview.format;

import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.text.DecimalFormat;

public abstract class CommNumberFormat implements IJRFieldValueFormat {

	public Object format(Object bean, String fieldTitle, Object value) {
		// Null is treated as 0.0, so an empty cell still prints a zero in the chosen precision.
		if(value == null)
			value=0d;
		if (!(value instanceof Double)) {
			// Non-Double numbers such as an Integer 5 are not rounded and print as "5".
			return String.valueOf(value);
		}
		// The THREEZERO argument is only a default; the Price, Qty, Total and Summary subclasses
		// ignore it.
		String preFormat = getPrecisionFormat(PrecisionFormat.THREEZERO.getName());
		return formatNum(((Double) value).doubleValue(), preFormat);
	}

	public abstract String getPrecisionFormat(String defFormat);

	public String formatNum(double value, String format) {
		String res = "";
		// "0.00" ends in "0", so it zero-fills via formatDecimal with dec 2; "#.###" goes to
		// roundDecimal with dec 3; "0" gives dec 0.
		boolean fillZero = (StringUtil.isStringEmptyOrNull(format) ? false : format.endsWith("0"));
		int decIndex = format.indexOf(".");
		int dec = decIndex < 0 ? 0 : format.substring(decIndex + 1).length();
		res = fillZero ? FormatUtil.formatDecimal(Double.valueOf(value), dec) : FormatUtil.roundDecimal(value, dec);
		if (res.endsWith("."))
			res = res.substring(0, res.length() - 1);
		return res;
	}

	public static void main(String[] args) {
		// Prints "3.0".
		System.out.println(new DecimalFormat("#0.0").format(3l));
	}

}
