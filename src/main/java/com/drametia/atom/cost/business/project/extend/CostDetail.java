/*
 * Cost item that adds one plain string, the fee tag, with no check here that a fee line with that
 * code exists.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costlib.costitem.CostItem;

/** A detailed extra cost of a spec listing, tied to a fee line by its fee tag (the line's code). */
public class CostDetail extends CostItem {

	private String feeTag;

	public String getFeeTag() {
		return feeTag;
	}

	public void setFeeTag(String feeTag) {
		this.feeTag = feeTag;
	}
}
