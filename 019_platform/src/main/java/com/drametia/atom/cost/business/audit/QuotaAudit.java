package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;

/** The audited quantity, price and total of a quota, its audited cost-table lines, and its submitted library item. */
public class QuotaAudit extends BaseAudit {

	private double auditQty;

	private double auditPrice;

	private String origSpec;

	private String origCode;

	private CostTabAudit tabAudit = new CostTabAudit();

	public double getAuditQty() {
		return auditQty;
	}

	public void setAuditQty(double auditQty) {
		this.auditQty = auditQty;
	}

	public void setAuditQty(Double auditQty) {
		setAuditQty(auditQty == null ? 0 : auditQty.doubleValue());
	}

	public double getAuditPrice() {
		return auditPrice;
	}

	public void setAuditPrice(double auditPrice) {
		this.auditPrice = auditPrice;
	}

	public void setAuditPrice(Double auditPrice) {
		setAuditPrice(auditPrice == null ? 0 : auditPrice.doubleValue());
	}

	public String getOrigSpec() {
		return origSpec;
	}

	public void setOrigSpec(String origSpec) {
		this.origSpec = origSpec;
	}

	public String getOrigCode() {
		return origCode;
	}

	public void setOrigCode(String origCode) {
		this.origCode = origCode;
	}

	public CostTabAudit getTabAudit() {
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
			auditQty = quota.getQty();
			auditPrice = quota.getPrice();
			origSpec = quota.getQuotaDef();
			origCode = quota.getCode();
		}
	}
}
