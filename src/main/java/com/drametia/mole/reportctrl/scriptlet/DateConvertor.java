/*
 * split checks the date and breaks it into parts. Year digits are then mapped one by one, while
 * month and day are written as numbers using 十. Both public methods return the input unchanged, or
 * an empty string for null, when it cannot be split.
 */
package com.drametia.mole.reportctrl.scriptlet;

/** Writes a yyyy-MM-dd date in Chinese capitals, e.g. 2024-05-12 as 二〇二四年五月十二日. */
public class DateConvertor {
	private static final String[] DIGITS = { "〇", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	public static String formatStr(String date) {
		String[] parts = split(date);
		if (parts == null) {
			return date == null ? "" : date;
		}
		return yearStr(parts[0]) + "年" + numberStr(parts[1]) + "月" + numberStr(parts[2]) + "日";
	}

	public static String formatStrNoDay(String date) {
		String[] parts = split(date);
		if (parts == null) {
			return date == null ? "" : date;
		}
		return yearStr(parts[0]) + "年" + numberStr(parts[1]) + "月";
	}

	private static String[] split(String date) {
		if (date == null) {
			return null;
		}
		String text = date.trim();
		// Only the first ten characters are read, so a time after the date, as in
		// 2024-05-12T08:30, is ignored.
		if (text.length() > 10) {
			text = text.substring(0, 10);
		}
		// Dashes, slashes and dots all separate the parts, so 2024/5/12 and 2024.5.12 work too;
		// each part must be a non-empty run of digits.
		String[] parts = text.split("[-/.]");
		if (parts.length < 3) {
			return null;
		}
		for (String part : parts) {
			if (part.length() == 0) {
				return null;
			}
			for (int i = 0; i < part.length(); i++) {
				if (!Character.isDigit(part.charAt(i))) {
					return null;
				}
			}
		}
		return parts;
	}

	private static String yearStr(String year) {
		StringBuilder sb = new StringBuilder();
		// Each digit is mapped on its own, so 2008 becomes 二〇〇八 rather than a number in words.
		for (int i = 0; i < year.length(); i++) {
			sb.append(DIGITS[year.charAt(i) - '0']);
		}
		return sb.toString();
	}

	private static String numberStr(String number) {
		int value = Integer.parseInt(number);
		if (value < 10) {
			return DIGITS[value];
		}
		// parseInt drops leading zeros; from 10 to 19 the tens digit is left out. For example, 10
		// gives 十, 15 gives 十五, 20 gives 二十 and 31 gives 三十一.
		int tens = value / 10;
		int ones = value % 10;
		StringBuilder sb = new StringBuilder();
		if (tens > 1) {
			sb.append(DIGITS[tens]);
		}
		sb.append("十");
		if (ones > 0) {
			sb.append(DIGITS[ones]);
		}
		return sb.toString();
	}
}
