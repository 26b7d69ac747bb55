/*
 * Stores rates as text in nested, insertion-ordered maps keyed by code and then by category, with
 * a null category kept under the empty key. getRate falls back to that empty key, so a rate set
 * without a category serves every category the code has no rate for.
 */
package com.drametia.atom.cost.business.project.fee;

import java.util.LinkedHashMap;
import java.util.Map;

/** A rate table of one level of the tree (unit project or spec listing): code → category → rate. */
public class LevelRateTable implements IRateTable {

	private Map<String, Map<String, String>> rates = new LinkedHashMap<String, Map<String, String>>();

	private Map<String, Map<String, String>> getRates() {
		if (rates == null) {
			rates = new LinkedHashMap<String, Map<String, String>>();
		}
		return rates;
	}

	private static String key(String category) {
		return category == null ? "" : category;
	}

	public void setRate(String code, String category, String rate) {
		Map<String, String> byCategory = getRates().get(code);
		if (byCategory == null) {
			byCategory = new LinkedHashMap<String, String>();
			getRates().put(code, byCategory);
		}
		// Setting the same code and category again replaces the earlier rate.
		byCategory.put(key(category), rate);
	}

	/** The rate of that category, else the one set without a category. */
	public String getRate(String code, String category) {
		Map<String, String> byCategory = getRates().get(code);
		if (byCategory == null) {
			return null;
		}
		// E.g. with only ("F1", null, "2") set, getRate("F1", "X") gives "2" and getRate("F2",
		// "X") gives null.
		String rate = byCategory.get(key(category));
		return rate != null ? rate : byCategory.get("");
	}

	public void assign(IRateTable src) {
		clear();
		if (src instanceof LevelRateTable) {
			for (Map.Entry<String, Map<String, String>> entry : ((LevelRateTable) src).getRates().entrySet()) {
				// The inner maps are copied, so later changes to either table stay separate.
				getRates().put(entry.getKey(), new LinkedHashMap<String, String>(entry.getValue()));
			}
		}
	}

	public void clear() {
		getRates().clear();
	}

	public boolean isEmpty() {
		return getRates().isEmpty();
	}
}
