/*
 * Builds display text for quantity formulas: a listing's formula or its formatted quantity, and
 * single expression lines with their count.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;

/** Writes quantity formulas as text. */
public class MultyFormulaUtil {

	/** The listing's quantity formula as shown, or its quantity when it has no formula. */
	public static String getQuotaOrListingFormulaDispExpr(Listing listing) {
		MultyFormula formula = listing.getFormula();
		// listing must be non-null; a formula with no expressions falls back to the formatted
		// quantity.
		if (formula == null || formula.getQtyExpressionList().isEmpty()) {
			return listing.getFormatQty();
		}
		return formula.getDispExpr();
	}

	/** Appends one formula line: its expression, times its count when that is not 1. */
	public static void appendExprByQtyExpression(StringBuilder sb, QtyExpression qtyExpression) {
		String expr = qtyExpression.getQtyExpr() == null ? "" : qtyExpression.getQtyExpr();
		// The count's numeric value decides and its text is printed. Expression "2*3" with count 2
		// gives "(2*3)*2"; a null expression prints as empty.
		if (qtyExpression.getSumValue() != 1d) {
			sb.append('(').append(expr).append(")*").append(qtyExpression.getSum());
		} else {
			sb.append(expr);
		}
	}
}
