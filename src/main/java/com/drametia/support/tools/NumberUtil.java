/*
 * Checks number text with regular expressions, compares doubles within fixed tolerances, and
 * writes integers from 0 to 9999 as Chinese numerals.
 */
package com.drametia.support.tools;

import java.util.regex.Pattern;

/** Number helpers: numeric text checks, comparisons with a tolerance, Chinese numerals. */
public class NumberUtil {

	/**
	 * Absolute tolerance below which doubleIsZero, and through it sameDouble, treats a value as
	 * zero.
	 */
	private static final double ZERO = 1E-9;

	/**
	 * Accepts text such as "1.", ".5", "+3" and "2e-4" but not "." or "1e". SCIENCE_DOUBLE is the
	 * same pattern with the exponent required.
	 */
	private static final Pattern DOUBLE = Pattern.compile("^[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?$");

	private static final Pattern SCIENCE_DOUBLE = Pattern.compile("^[-+]?(\\d+(\\.\\d*)?|\\.\\d+)[eE][-+]?\\d+$");

	private static final Pattern INT = Pattern.compile("^[-+]?\\d+$");

	private static final String[] GB_DIGITS = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	private static final String[] GB_UNITS = { "", "十", "百", "千" };

	public static boolean isDouble(String str) {
		return str != null && DOUBLE.matcher(str.trim()).matches();
	}

	public static boolean isScienceExprDouble(String str) {
		return str != null && SCIENCE_DOUBLE.matcher(str.trim()).matches();
	}

	public static boolean isInt(String str) {
		return str != null && INT.matcher(str.trim()).matches();
	}

	public static boolean isOddNum(int num) {
		return num % 2 != 0;
	}

	public static boolean doubleIsZero(double value) {
		return Math.abs(value) < ZERO;
	}

	/**
	 * A null counts as zero.
	 */
	public static boolean doubleIsZero(Double value) {
		return value == null || doubleIsZero(value.doubleValue());
	}

	public static boolean sameDouble(double value1, double value2) {
		return doubleIsZero(value1 - value2);
	}

	public static boolean sameDouble7e(double value1, double value2) {
		return Math.abs(value1 - value2) < 1E-7;
	}

	public static double getDoubleValue(Double value) {
		return value == null ? 0d : value.doubleValue();
	}

	/**
	 * Text that is not an integer, or that lies outside 0 to 9999, is returned unchanged. A run of
	 * zeros writes one 零, and only before the next non-zero digit. A leading 1 in the tens place
	 * is left out. Examples: 1005 gives 一千零五, 20 gives 二十, 15 gives 十五, and 110 gives 一百一十.
	 */
	public static String transToGB(String str) {
		if (!isInt(str)) {
			return str;
		}
		long num = Long.parseLong(str.trim());
		if (num < 0 || num > 9999) {
			return str;
		}
		if (num == 0) {
			return GB_DIGITS[0];
		}
		String digits = String.valueOf(num);
		StringBuilder sb = new StringBuilder();
		boolean zero = false;
		for (int i = 0; i < digits.length(); i++) {
			int digit = digits.charAt(i) - '0';
			int unit = digits.length() - 1 - i;
			if (digit == 0) {
				zero = true;
				continue;
			}
			if (zero) {
				sb.append(GB_DIGITS[0]);
				zero = false;
			}
			if (!(digit == 1 && unit == 1 && sb.length() == 0)) {
				sb.append(GB_DIGITS[digit]);
			}
			sb.append(GB_UNITS[unit]);
		}
		return sb.toString();
	}
}
