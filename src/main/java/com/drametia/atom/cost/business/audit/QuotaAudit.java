/*
 * Extends the quantity-and-price audit for quotas and keeps a nested cost-table audit beside it.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;

/** The audited quantity, price and total of a quota, its audited cost-table lines, and its submitted library item. */
public class QuotaAudit extends QtyPriceAudit {

	private CostTabAudit tabAudit = new CostTabAudit();

	public CostTabAudit getTabAudit() {
		// Recreated when it was set to null, so callers never receive null.
		if (tabAudit == null) {
			tabAudit = new CostTabAudit();
		}
		return tabAudit;
	}

	public void setTabAudit(CostTabAudit tabAudit) {
		this.tabAudit = tabAudit;
	}

	@Override
	public void assignAuditData(CostItem item) {
		super.assignAuditData(item);
		if (item instanceof Quota) {
			Quota quota = (Quota) item;
			assignQtyPrice(quota.getQty(), quota.getPrice());
			// The quota's definition and code are kept as the original spec and code it was
			// submitted with.
			setOrigSpec(quota.getQuotaDef());
			setOrigCode(quota.getCode());
		}
	}
}
