package com.drametia.atom.cost.business.content;

import com.drametia.atom.cost.business.listing.Content;

/** Writes quantities of a quota content back in their current form (used when files are upgraded). */
public class ContentExtendUtil {

	/** Sets the quantity per unit (coefficients already applied) as the base quantity with coefficients reset. */
	public static void setQty(Content content, double qty) {
		content.setCoefNoCalc(1d);
		content.setAdjustCoefNoCalc(1d);
		content.setBaseQty(qty);
	}

	public static void setQtyExpr(Content content, String expr) {
		content.setQtyExpr(expr);
	}

	public static void setAllQty(Content content, double allQty) {
		content.setAllQty(allQty);
	}
}
