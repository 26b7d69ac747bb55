/*
 * Sums listing quantities by code in the order the codes are first met, so the map's iteration
 * order follows the 05 sheet.
 */
package com.drametia.atom.shell.xls.special;

import java.util.LinkedHashMap;
import java.util.Map;

/** Listing quantities read from a 05 sheet, by listing code; a code met twice adds up. */
public class QTYReader {

	private Map<String, Double> qtyMap = new LinkedHashMap<String, Double>();

	/**
	 * A null code is ignored. A repeated code is added to, for example 3.5 then 1.5 stores 5.0.
	 */
	public void addItem(String code, double qty) {
		if (code == null) {
			return;
		}
		Double old = qtyMap.get(code);
		qtyMap.put(code, old == null ? qty : old + qty);
	}

	public Map<String, Double> getQtyMap() {
		return qtyMap;
	}
}
