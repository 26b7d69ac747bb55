/*
 * Pins down number formatting and rounding, Chinese numerals, circled ordinals and pinyin
 * initials, each by a fixed input and its expected text.
 */
package com.drametia.support.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.support.pinyin.PinyinHelper;

import org.junit.jupiter.api.Test;

class TextRulesTest {

	@Test
	void numbersAreFormattedAndRoundedHalfUp() {
		// Both round 2.495 to two places, but formatDecimal keeps the trailing zero (2.50) and
		// roundDecimal drops it (2.5).
		assertEquals("2.50", FormatUtil.formatDecimal(2.495, 2));
		assertEquals("2.5", FormatUtil.roundDecimal(2.495, 2));
		assertEquals("12.35", FormatUtil.formatDecimal(12.345, -2));
		// 1.005 is stored slightly below 1.005, so rounding the exact binary value would give 1.0;
		// the expected 1.01 means the halfway digit is read from the decimal form.
		assertEquals(1.01, FormatUtil.roundFloatTo(1.005, 2));
		// Double.toString writes 1.0E7 in scientific form, but here all the digits are expected,
		// with no fraction.
		assertEquals("10000000", StringUtil.formatDoubleValue(1.0E7));
		assertEquals("0.1", StringUtil.formatDecimalByDef(0.1000));
		// 0.1 + 0.2 is not == 0.3 in double, so sameDouble must allow a small difference.
		assertTrue(NumberUtil.sameDouble(0.1 + 0.2, 0.3));
		assertTrue(NumberUtil.isDouble("-1.5e3"));
		assertFalse(NumberUtil.isDouble("1.2.3"));
		assertTrue(NumberUtil.isScienceExprDouble("1.5E-3"));
		assertFalse(NumberUtil.isScienceExprDouble("0.0015"));
	}

	@Test
	void ordinalsAndSpellingCodes() {
		assertEquals("十二", NumberUtil.transToGB("12"));
		// 零 stands in for the empty tens place.
		assertEquals("一百零五", NumberUtil.transToGB("105"));
		// The first item gets ① (0x2460) and the second gets the next code point, ②; the separator
		// goes only between items.
		assertEquals("①甲;\n②乙", StringUtil.getCommaText(java.util.Arrays.asList("甲", "乙"), ";\n", 0x2460, true));
		assertEquals("AQWMSGF", PinyinHelper.strToAlpha("安全文明施工费"));
		// Latin letters and digits are kept, and each Chinese character adds one initial.
		assertEquals("C20HNT", PinyinHelper.strToAlpha("C20混凝土"));
	}
}
