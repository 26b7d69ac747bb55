/*
 * Builds the percentage marker of an adjustment expression; number 0401 gives "[0401]%" or
 * "[0401]!%".
 */
package com.drametia.atom.cost.business.util;

/** Writes parts of quota adjustment expressions. */
public class AdjExprGenUtil {

	/** The part that makes the content with that number count as a percentage ("[no]%") or not ("[no]!%"). */
	public String genCalcPercentExpr(String mateNo, boolean calcPercent) {
		return "[" + mateNo + "]" + (calcPercent ? "%" : "!%");
	}
}
