/*
 * Hands out rising adjust numbers per library and code. Numbers already in use are registered
 * first; then each getNextQuotaAdjustNo call returns one more than the highest seen and remembers
 * it.
 */
package com.drametia.atom.cost.business.project;

import java.util.HashMap;
import java.util.Map;

/** Numbers the adjusted copies of one quota (换算号): the next free number per quota library and code. */
public class QuotaAdjustNoCreator {

	/**
	 * Highest number seen per key. A key with no entry has no number yet, so the first number
	 * given for it is 1.
	 */
	private Map<String, Integer> maxNumbers = new HashMap<String, Integer>();

	/**
	 * String.valueOf turns a null library into "null", so all null libraries share keys.
	 */
	private static String key(Object quotaDef, String code) {
		return String.valueOf(quotaDef) + "|" + code;
	}

	/** Notes a number already in use so later numbers come after it. */
	public void registerDupeQuotaAdjustNo(Object quotaDef, String code, int adjustNo) {
		String key = key(quotaDef, code);
		Integer max = maxNumbers.get(key);
		// Only ever raises the maximum: registering 2 after 5 leaves 5, so the next number is
		// still 6.
		if (max == null || max.intValue() < adjustNo) {
			maxNumbers.put(key, Integer.valueOf(adjustNo));
		}
	}

	public int getNextQuotaAdjustNo(Object quotaDef, String code) {
		String key = key(quotaDef, code);
		Integer max = maxNumbers.get(key);
		// E.g. with nothing registered the first call gives 1; after registering 3, calls give 4
		// then 5.
		int next = max == null ? 1 : max.intValue() + 1;
		maxNumbers.put(key, Integer.valueOf(next));
		return next;
	}
}
