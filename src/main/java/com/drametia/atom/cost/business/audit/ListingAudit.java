/*
 * Extends the quantity-and-price audit for listings: the audited figures start from the listing's
 * own, and the rounding of the total comes from the project's parameters.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;

/** The audited quantity, price and total of a listing, and which library item it was submitted as. */
public class ListingAudit extends QtyPriceAudit {

	/**
	 * Set only through its setter; assignAuditData leaves it as it was.
	 */
	private String origSubCode;

	public String getOrigSubCode() {
		return origSubCode;
	}

	public void setOrigSubCode(String origSubCode) {
		this.origSubCode = origSubCode;
	}

	/** The precision of the listing's audited total in its project (two decimals without project). */
	public int getTotalDec(Listing listing, IBaseItem root) {
		// Anything other than a Project with parameters, including a null root, falls back to two
		// decimals.
		if (root instanceof Project && ((Project) root).getProjectParam() != null) {
			return ((Project) root).getProjectParam().getPrecision(listing, "Total");
		}
		return 2;
	}

	@Override
	public void assignAuditData(CostItem item) {
		super.assignAuditData(item);
		// The base audit data is assigned first; an item that is not a listing leaves quantity and
		// price as they were.
		if (item instanceof Listing) {
			Listing listing = (Listing) item;
			assignQtyPrice(listing.getQty(), listing.getPrice());
		}
	}
}
