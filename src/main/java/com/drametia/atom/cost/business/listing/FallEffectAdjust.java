/*
 * Plain holder for one coefficient expression, kept as text and not evaluated here; FallEffectList
 * creates one for each added expression.
 */
package com.drametia.atom.cost.business.listing;

/** One fall-effect adjustment of a quota, held as its coefficient expression. */
public class FallEffectAdjust {

	private String expr;

	public FallEffectAdjust() {
	}

	public FallEffectAdjust(String expr) {
		this.expr = expr;
	}

	public String getExpr() {
		return expr;
	}

	public void setExpr(String expr) {
		this.expr = expr;
	}
}
