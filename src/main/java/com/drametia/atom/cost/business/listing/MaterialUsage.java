/*
 * Sums one material's quantities per id path; getQty adds up all the paths that run through a
 * given id, or every path for id 0.
 */
package com.drametia.atom.cost.business.listing;

import java.util.LinkedHashMap;
import java.util.Map;

/** Quantities of one material used at places of the project tree, keyed by the id path of the place. */
public class MaterialUsage {

	private Map<String, Double> usages = new LinkedHashMap<String, Double>();

	public Map<String, Double> getUsages() {
		return usages;
	}

	public void addQty(String idPath, double qty) {
		Double old = usages.get(idPath);
		// Repeated adds for one path accumulate.
		usages.put(idPath, Double.valueOf(old == null ? qty : old.doubleValue() + qty));
	}

	public void setQty(String idPath, double qty) {
		usages.put(idPath, Double.valueOf(qty));
	}

	public double getQty(long id) {
		double result = 0;
		for (Map.Entry<String, Double> entry : usages.entrySet()) {
			if (id == 0 || pathContains(entry.getKey(), id)) {
				result += entry.getValue().doubleValue();
			}
		}
		return result;
	}

	public void clear() {
		usages.clear();
	}

	public boolean isEmpty() {
		return usages.isEmpty();
	}

	static boolean pathContains(String idPath, long id) {
		if (idPath == null) {
			return false;
		}
		String target = String.valueOf(id);
		// Splits on runs of other characters and compares whole parts: "12/345/6" holds 345 but
		// not 34, and '-' stays so negative ids can match.
		for (String part : idPath.split("[^0-9-]+")) {
			if (target.equals(part)) {
				return true;
			}
		}
		return false;
	}
}
