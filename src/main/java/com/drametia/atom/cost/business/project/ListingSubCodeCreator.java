/*
 * Keeps, for each listing code, the set of sub numbers in use. getListingSubCode takes the
 * smallest free number, registerNumber marks numbers read in, recyleNumber frees a number and
 * reset forgets them all. Every public method is synchronized on the instance, so concurrent
 * callers never get the same free number.
 */
package com.drametia.atom.cost.business.project;

import java.util.HashMap;
import java.util.Map;
import java.util.HashSet;

/** Hands out the three-digit sub codes (001, 002 ...) of listings that share a nine-digit listing code. */
public class ListingSubCodeCreator {

	private static final int MAX_NUMBER = 999;

	private Map<String, HashSet<Integer>> usedNumbers = new HashMap<String, HashSet<Integer>>();

	private HashSet<Integer> numbersOf(String code) {
		if (usedNumbers == null) {
			usedNumbers = new HashMap<String, HashSet<Integer>>();
		}
		// A null code shares the entry of the empty code.
		String key = code == null ? "" : code;
		HashSet<Integer> numbers = usedNumbers.get(key);
		if (numbers == null) {
			numbers = new HashSet<Integer>();
			usedNumbers.put(key, numbers);
		}
		return numbers;
	}

	/** The smallest free sub code of the listing code, now taken. */
	public synchronized String getListingSubCode(String code) {
		HashSet<Integer> numbers = numbersOf(code);
		int number = 1;
		// The search stops at 999: when 1 to 998 are all taken, 999 is returned even if it is
		// already in use.
		while (numbers.contains(Integer.valueOf(number)) && number < MAX_NUMBER) {
			number++;
		}
		numbers.add(Integer.valueOf(number));
		return format(number);
	}

	public synchronized void registerNumber(String code, String subCode) {
		Integer number = parse(subCode);
		if (number != null) {
			numbersOf(code).add(number);
		}
	}

	public synchronized void recyleNumber(String code, String subCode) {
		Integer number = parse(subCode);
		if (number != null) {
			numbersOf(code).remove(number);
		}
	}

	public synchronized void reset() {
		if (usedNumbers != null) {
			usedNumbers.clear();
		}
	}

	private static String format(int number) {
		// Zero-padded to three digits, so 7 becomes 007; numbers above 999 keep all their digits.
		return String.format("%03d", Integer.valueOf(number));
	}

	private static Integer parse(String subCode) {
		if (subCode == null || subCode.trim().length() == 0) {
			return null;
		}
		try {
			// Surrounding spaces are trimmed, so " 12 " registers 12; text that is not a whole
			// number is ignored by the callers.
			return Integer.valueOf(subCode.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
