/*
 * Maps a type key to a multiplier, with 1 as the neutral value for any type not in the map.
 */
package com.drametia.atom.cost.business.listing;

import java.util.HashMap;
import java.util.Map;

/** Coefficients a quota applies per cost kind (人工 R, 材料 C, 机械 J ...). */
public class QuotaCoefAdjust {

	private Map<String, Double> coefMap = new HashMap<String, Double>();

	public Map<String, Double> getCoefMap() {
		return coefMap;
	}

	public void setCoefMap(Map<String, Double> coefMap) {
		this.coefMap = coefMap;
	}

	public double getCoef(String type) {
		Double coef = coefMap == null ? null : coefMap.get(type);
		// A null map or a missing key gives 1; with {"R": 1.2}, "R" gives 1.2 and "C" gives 1. The
		// keys are compared case-sensitively.
		return coef == null ? 1d : coef.doubleValue();
	}
}
