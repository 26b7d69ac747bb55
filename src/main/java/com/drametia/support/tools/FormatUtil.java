/*
 * Rounds doubles half-up to a fixed number of places through BigDecimal; every public method goes
 * through round.
 */
package com.drametia.support.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Rounding and formatting of numbers to a count of decimal places (the sign of the count is ignored). */
public class FormatUtil {

	private static BigDecimal round(double value, int dec) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			value = 0;
		}
		// Going through Double.toString keeps the short decimal form, so 2.675 rounds to 2.68, not
		// 2.67. NaN and infinities become 0, and a dec of -2 acts as 2.
		return new BigDecimal(Double.toString(value)).setScale(Math.abs(dec), RoundingMode.HALF_UP);
	}

	public static double roundFloatTo(double value, int dec) {
		return round(value, dec).doubleValue();
	}

	/**
	 * Drops trailing zeros (1.50 gives "1.5") and turns any zero into "0", whereas formatDecimal
	 * keeps every place (1.5 with 3 gives "1.500").
	 */
	public static String roundDecimal(double value, int dec) {
		BigDecimal result = round(value, dec);
		if (result.signum() == 0) {
			return "0";
		}
		return result.stripTrailingZeros().toPlainString();
	}

	public static String roundDecimal(Double value, int dec) {
		return roundDecimal(value == null ? 0d : value.doubleValue(), dec);
	}

	public static String formatDecimal(double value, int dec) {
		return round(value, dec).toPlainString();
	}

	public static String formatDecimal(Double value, int dec) {
		return formatDecimal(value == null ? 0d : value.doubleValue(), dec);
	}
}
