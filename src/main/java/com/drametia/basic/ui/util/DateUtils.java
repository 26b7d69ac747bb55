/*
 * Formats a date with the pattern, giving an empty string for null and using a fresh formatter on
 * each call.
 */
package com.drametia.basic.ui.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Date formatting for the UI. */
public class DateUtils {

	public static String formatDate(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern).format(date);
	}
}
