/*
 * Lets XStream read and write Date fields as text, choosing the parse pattern by the length of the
 * trimmed input.
 */
package com.drametia.atom.cost.extend.policy;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** XStream converter of dates in policy files: "yyyy-MM-dd HH:mm:ss", or a plain "yyyy-MM-dd". */
public class DateConveter extends AbstractSingleValueConverter {

	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return Date.class.equals(type);
	}

	public Object fromString(String str) {
		if (str == null || str.trim().length() == 0) {
			return null;
		}
		String text = str.trim();
		try {
			// Input longer than the ten-character date pattern is parsed as date-time, and
			// anything else as a date alone; a new SimpleDateFormat per call avoids sharing that
			// non-thread-safe class.
			return new SimpleDateFormat(text.length() > DATE_FORMAT.length() ? DATE_TIME_FORMAT : DATE_FORMAT).parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("日期格式错误：" + str, e);
		}
	}

	public String toString(Object obj) {
		// Output always uses the date-time pattern, so a date read without a time is written back
		// with a midnight time.
		return obj == null ? null : new SimpleDateFormat(DATE_TIME_FORMAT).format((Date) obj);
	}
}
