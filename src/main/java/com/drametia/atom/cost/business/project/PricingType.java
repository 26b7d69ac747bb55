/*
 * Maps a calculation type name to a pricing type by substring.
 */
package com.drametia.atom.cost.business.project;

/** How a project is priced: by bill of quantities (清单) or by quotas (定额). */
public enum PricingType {
	LISTING, QUOTA;

	/** The type of a calculation type name (计价方式): 定额计价 is QUOTA, names with 清单 LISTING, others none. */
	public static PricingType getTypeFromName(String name) {
		if (name == null) {
			return null;
		}
		// Checked first, so a name with both words is QUOTA; 模拟清单计价 gives LISTING.
		if (name.contains("定额")) {
			return QUOTA;
		}
		if (name.contains("清单")) {
			return LISTING;
		}
		return null;
	}
}
