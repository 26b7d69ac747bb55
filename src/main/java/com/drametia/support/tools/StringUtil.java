/*
 * Null-tolerant text helpers: emptiness tests, comparisons with or without trimming, padding,
 * joining, display width, and number and RTF conversion to text. Two emptiness tests differ.
 * isStringEmptyOrNull counts only null and "" as empty, while isEmpty also counts whitespace-only
 * text, so " " is empty only for the latter.
 */
package com.drametia.support.tools;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

/** Text helpers: emptiness and equality with nulls, padding, joining, number text. */
public class StringUtil {

	public static boolean isStringEmptyOrNull(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * Goes through toString, so any object whose text is blank counts as empty.
	 */
	public static boolean isEmpty(Object obj) {
		return obj == null || isEmpty(obj.toString());
	}

	/**
	 * A null or empty array counts as holding an empty member. Members are checked without
	 * trimming.
	 */
	public static boolean hasEmpty(String... strs) {
		if (strs == null || strs.length == 0) {
			return true;
		}
		for (String str : strs) {
			if (isStringEmptyOrNull(str)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Trims both sides before comparing; two nulls are equal and a single null is not.
	 * sameStrIgnoreCase follows the same rule.
	 */
	public static boolean sameStr(String str1, String str2) {
		if (str1 == null || str2 == null) {
			return str1 == str2;
		}
		return str1.trim().equals(str2.trim());
	}

	public static boolean sameStrNoTrim(String str1, String str2) {
		if (str1 == null) {
			return str2 == null;
		}
		return str1.equals(str2);
	}

	public static boolean sameStrIgnoreCase(String str1, String str2) {
		if (str1 == null || str2 == null) {
			return str1 == str2;
		}
		return str1.trim().equalsIgnoreCase(str2.trim());
	}

	/**
	 * Orders null before any string and treats two nulls as equal.
	 */
	public static int compareToIgnoreCase(String str1, String str2) {
		if (str1 == null) {
			return str2 == null ? 0 : -1;
		}
		if (str2 == null) {
			return 1;
		}
		return str1.compareToIgnoreCase(str2);
	}

	public static String getStringWhetherNull(String str) {
		return str == null ? "" : str;
	}

	public static String getStringWetherNull(String str) {
		return getStringWhetherNull(str);
	}

	/**
	 * Blank text becomes "0" and other text is trimmed; null2Str0 passes its value through
	 * String.valueOf first.
	 */
	public static String null2String0(String str) {
		return isEmpty(str) ? "0" : str.trim();
	}

	public static String null2Str0(Object value) {
		return null2String0(value == null ? null : String.valueOf(value));
	}

	public static boolean isTOrF(String str) {
		return "T".equalsIgnoreCase(str) || "F".equalsIgnoreCase(str);
	}

	/**
	 * A null separator joins with nothing. StringBuilder writes null elements as "null".
	 */
	public static String join(List<String> list, String separator) {
		if (list == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0 && separator != null) {
				sb.append(separator);
			}
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	public static String join(String[] strs) {
		if (strs == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strs.length; i++) {
			if (i > 0) {
				sb.append(" ");
			}
			sb.append(strs[i]);
		}
		return sb.toString();
	}

	/**
	 * Skips null and empty items. The number is the character at startChar plus the count of items
	 * kept so far, so ["x", "", "y"] with ", ", 'a' and true gives "ax, by".
	 */
	public static String getCommaText(List<String> list, String separator, int startChar, boolean numbered) {
		if (list == null || list.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int index = 0;
		for (String str : list) {
			if (isStringEmptyOrNull(str)) {
				continue;
			}
			if (index > 0) {
				sb.append(separator);
			}
			if (numbered) {
				sb.append((char) (startChar + index));
			}
			sb.append(str);
			index++;
		}
		return sb.toString();
	}

	/**
	 * Pads up to length and leaves longer text alone: ("7", '0', 3) gives "007", and null is
	 * padded from "".
	 */
	public static String fillLeftString(String str, char fill, int length) {
		StringBuilder sb = new StringBuilder(getStringWhetherNull(str));
		while (sb.length() < length) {
			sb.insert(0, fill);
		}
		return sb.toString();
	}

	public static String fillRightString(String str, char fill, int length) {
		StringBuilder sb = new StringBuilder(getStringWhetherNull(str));
		while (sb.length() < length) {
			sb.append(fill);
		}
		return sb.toString();
	}

	/**
	 * Replaces every literal occurrence. An empty src or oldStr returns src, and a null newStr
	 * removes the matches.
	 */
	public static String strReplace(String src, String oldStr, String newStr) {
		if (isStringEmptyOrNull(src) || isStringEmptyOrNull(oldStr)) {
			return src;
		}
		return src.replace(oldStr, getStringWhetherNull(newStr));
	}

	public static String filterCr(String str) {
		if (str == null) {
			return null;
		}
		return str.replace("\r", "");
	}

	/**
	 * ASCII and the halfwidth katakana block U+FF61 to U+FF9F take one column, any other character
	 * two; getDbcCaseLen("ab中") is therefore 4.
	 */
	public static boolean isDbcCase(char c) {
		return c < 0x80 || (c >= 0xFF61 && c <= 0xFF9F);
	}

	public static int getDbcCaseLen(String str) {
		if (str == null) {
			return 0;
		}
		int len = 0;
		for (int i = 0; i < str.length(); i++) {
			len += isDbcCase(str.charAt(i)) ? 1 : 2;
		}
		return len;
	}

	/**
	 * NaN and infinities keep Java's text, any zero including -0.0 gives "0", and other values
	 * give the plain decimal without trailing zeros: 1.50 gives "1.5", and 1e20 gives
	 * "100000000000000000000".
	 */
	public static String formatDoubleValue(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return String.valueOf(value);
		}
		if (value == 0) {
			return "0";
		}
		return new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
	}

	public static String formatDoubleValue(Double value) {
		return value == null ? "0" : formatDoubleValue(value.doubleValue());
	}

	public static String formatDecimalByDef(double value) {
		return formatDoubleValue(value);
	}

	public static String formatDecimalByDef(Double value) {
		return formatDoubleValue(value);
	}

	/**
	 * Always three places, rounded half-up, so 2 gives "2.000".
	 */
	public static String formatDecimalKeep3Digits(double value) {
		return FormatUtil.formatDecimal(value, 3);
	}

	/**
	 * Only text starting with "{\rtf" after trimming is parsed. Other text, null, and text the RTF
	 * reader fails on are returned unchanged.
	 */
	public static String rtfToPlainText(String rtf) {
		if (rtf == null || !rtf.trim().startsWith("{\\rtf")) {
			return rtf;
		}
		RTFEditorKit kit = new RTFEditorKit();
		DefaultStyledDocument doc = new DefaultStyledDocument();
		try {
			kit.read(new StringReader(rtf), doc, 0);
			return doc.getText(0, doc.getLength());
		} catch (BadLocationException e) {
			return rtf;
		} catch (java.io.IOException e) {
			return rtf;
		}
	}
}
