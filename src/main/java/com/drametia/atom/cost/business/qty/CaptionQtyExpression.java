/*
 * A heading line of a quantity formula that always yields 0 and is created with collect off.
 */
package com.drametia.atom.cost.business.qty;

/** A heading line of a quantity formula; it groups lines and adds no quantity of its own. */
public class CaptionQtyExpression extends QtyExpression {

	public CaptionQtyExpression() {
		setCollect(false);
	}

	@Override
	public double getQty() {
		return 0;
	}
}
