/*
 * Computes how many increments an input lies past the base amount, rounds that count by the adjust
 * type, and adds a QuotaAdjust multiplying the expression by it, with a quota name built around
 * the input value.
 */
package com.drametia.atom.cost.extend.conversion;

import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.transfer.adjust.model.AutoAdjustDataModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/** Turns an automatic (incremental) adjustment of the quota library into a quota adjustment for a given input value. */
public class AdjustGenerator {

	/**
	 * Example: base 100, increment 20, input 150 gives diff 50 and times 2.5, rounded half up to
	 * 3, so the expression becomes "{expr*3}" and the name is before + "150" + unit + after.
	 * Nothing is added for a null list or model, a zero increment, a negative diff without
	 * below-adjust, or times rounding to 0.
	 */
	public static void addAdjustFromAutoAdjust(List<QuotaAdjust> list, AutoAdjustDataModel model, double input) {
		if (list == null || model == null || model.getIncrement() == 0) {
			return;
		}
		double diff = input - model.getBaseAmount();
		if (diff < 0 && !model.isBelowAdjust()) {
			return;
		}
		double times = roundTimes(diff / model.getIncrement(), model.getAdjustTypeStr());
		if (times == 0) {
			return;
		}
		// stripTrailingZeros with toPlainString turns 3.0 into "3" and 150.0 into "150", never
		// "1.5E+2".
		String timesStr = BigDecimal.valueOf(times).stripTrailingZeros().toPlainString();
		QuotaAdjust adjust = new QuotaAdjust("{" + model.getExpr() + "*" + timesStr + "}", null);
		String inputStr = BigDecimal.valueOf(input).stripTrailingZeros().toPlainString();
		adjust.setQuotaNameConv(nz(model.getQuotaNamePartBefore()) + inputStr + nz(model.getUnit()) + nz(model.getQuotaNamePartAfter()));
		list.add(adjust);
	}

	private static String nz(String text) {
		return text == null ? "" : text;
	}

	/**
	 * A mode containing 上 rounds up and 下 rounds down, otherwise half up; 不取整 returns the value
	 * unrounded even alongside those. For 2.5, ceiling gives 3 and floor gives 2; for -2.5, half
	 * up gives -3.
	 */
	private static double roundTimes(double times, String mode) {
		RoundingMode roundingMode = RoundingMode.HALF_UP;
		if (mode != null && mode.contains("上")) {
			roundingMode = RoundingMode.CEILING;
		} else if (mode != null && mode.contains("下")) {
			roundingMode = RoundingMode.FLOOR;
		}
		if (mode != null && mode.contains("不取整")) {
			return times;
		}
		return BigDecimal.valueOf(times).setScale(0, roundingMode).doubleValue();
	}
}
