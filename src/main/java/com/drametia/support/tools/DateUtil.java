/*
 * Formats dates with a given pattern and parses texts by trying fixed patterns in turn;
 * validDateValue checks only a year-and-month shape.
 */
package com.drametia.support.tools;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/** Date helpers: formatting, parsing of the date texts the files hold, period checks. */
public class DateUtil {

	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
			"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy年MM月dd日", "yyyy年MM月" };

	private static final Pattern PERIOD = Pattern.compile("^\\d{4}年\\d{1,2}月.*$");

	public static String formatDate(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	public static Date formatDate(String text) {
		if (StringUtil.isEmpty(text)) {
			return null;
		}
		String value = text.trim();
		for (String pattern : PATTERNS) {
			// A new non-lenient format is made per try. Parsing must consume the whole trimmed
			// text and rejects out-of-range fields, so a text with minutes but no seconds fails
			// the first pattern and matches the second. No match gives null.
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(value, position);
			if (date != null && position.getIndex() == value.length()) {
				return date;
			}
		}
		return null;
	}

	public static Date formateDate(long millis) {
		return new Date(millis);
	}

	public static Date formateDate(Long millis) {
		return millis == null ? null : new Date(millis.longValue());
	}

	public static boolean afterDate(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// Calendar months start at 0, hence month - 1. clear() zeroes the milliseconds, so this is
		// true once the current time, in the default time zone, passes the last second of that
		// day.
		calendar.set(year, month - 1, day, 23, 59, 59);
		return new Date().after(calendar.getTime());
	}

	public static boolean validDateValue(String text) {
		// Only the shape is checked: four digits, the year character, one or two digits, the month
		// character, then anything.
		return text != null && PERIOD.matcher(text.trim()).matches();
	}
}
