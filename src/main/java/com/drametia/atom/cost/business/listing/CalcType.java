/*
 * Three pricing modes, each with a display name.
 */
package com.drametia.atom.cost.business.listing;

/** How a listing or quota gets its price: 合价 from parts holding the whole quantity, 单价 from parts for one unit, 议价 agreed (entered). */
public enum CalcType {
	CONSULTED_PRICE("议价"), TOTAL_PRICE("合价"), UNIT_PRICE("单价");

	private String name;

	private CalcType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static CalcType getCalcTypeByName(String name) {
		for (CalcType type : values()) {
			// Matches the display name or the constant name, so "单价" and "UNIT_PRICE" both give
			// UNIT_PRICE; null or anything unknown gives TOTAL_PRICE.
			if (type.name.equals(name) || type.name().equals(name)) {
				return type;
			}
		}
		return TOTAL_PRICE;
	}
}
