/*
 * Rounds doubles through BigDecimal.valueOf, which starts from the shortest decimal string of the
 * double, so 2.675 rounds HALF_UP to 2.68 at two decimals. NaN and infinities come back unchanged,
 * and a null value or precision counts as 0.
 */
package com.drametia.atom.core.costlib.script;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Rounding helpers of the calculation core; a precision counts decimals whatever its sign (-2 and 2 both keep two). */
public class FuncMath {

	private static final int NOISE_DEC = 10;

	public static double roundFloatTo(double value, int dec) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return BigDecimal.valueOf(value).setScale(Math.abs(dec), RoundingMode.HALF_UP).doubleValue();
	}

	public static double roundFloatTo(Double value, int dec) {
		if (value == null) {
			return 0;
		}
		return roundFloatTo(value.doubleValue(), dec);
	}

	public static double roundFloatTo(double value, Integer dec) {
		return roundFloatTo(value, dec == null ? 0 : dec.intValue());
	}

	public static double roundFloatTo(Double value, Integer dec) {
		return roundFloatTo(value, dec == null ? 0 : dec.intValue());
	}

	public static double roundFloatTo2(double value, int dec) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		// Rounding to 10 decimals first removes binary noise before the real rounding.
		BigDecimal clean = BigDecimal.valueOf(value).setScale(NOISE_DEC, RoundingMode.HALF_UP);
		return clean.setScale(Math.abs(dec), RoundingMode.HALF_UP).doubleValue();
	}

	public static double roundCellingTo(double value, int dec) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		// Without the noise step, 0.1+0.2 (0.30000000000000004) would round up to 0.4 at one
		// decimal; with it the result stays 0.3. CEILING goes toward positive infinity, so -1.25
		// gives -1.2.
		BigDecimal clean = BigDecimal.valueOf(value).setScale(NOISE_DEC, RoundingMode.HALF_UP);
		return clean.setScale(Math.abs(dec), RoundingMode.CEILING).doubleValue();
	}
}
