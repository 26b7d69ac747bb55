/*
 * Stores the audited quantity and price, plus the code and spec the item was submitted with;
 * subclasses seed the figures through assignQtyPrice after their base assignment.
 */
package com.drametia.atom.cost.business.audit;

/** The audited quantity and price of a priced item (listing or quota), and which library item it was submitted as. */
public class QtyPriceAudit extends BaseAudit {

	private double auditQty;

	private double auditPrice;

	/**
	 * Filled by subclasses such as QuotaAudit from the item's definition; this class sets it only
	 * through the setter.
	 */
	private String origSpec;

	private String origCode;

	public double getAuditQty() {
		return auditQty;
	}

	public void setAuditQty(double auditQty) {
		this.auditQty = auditQty;
	}

	/**
	 * A null boxed value is stored as zero, as in setAuditPrice(Double).
	 */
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

	/** Starts the audited quantity and price from the submitted ones. */
	protected void assignQtyPrice(double qty, double price) {
		auditQty = qty;
		auditPrice = price;
	}
}
