/*
 * Stores an item's audited total with two value sets, one for entered values and one for results,
 * plus the reviewer's mark and a calculated flag. assignAuditData seeds the audit from the item,
 * and the difference is always read against the item's current total.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.summary.ValueSet;

/**
 * The audited (审定) figures of an item next to its submitted ones: the audited total, its values,
 * and the reviewer's mark. The difference is the submitted total minus the audited one.
 */
public class BaseAudit implements IAudit, Cloneable {

	private double auditTotal;

	private boolean calced;

	private String tag;

	private ValueSet valueSet = new ValueSet();

	private ValueSet resultValueSet = new ValueSet();

	public double getAuditTotal() {
		return auditTotal;
	}

	public void setAuditTotal(double auditTotal) {
		this.auditTotal = auditTotal;
	}

	public void setAuditTotal(Double auditTotal) {
		setAuditTotal(auditTotal == null ? 0 : auditTotal.doubleValue());
	}

	public boolean isCalced() {
		return calced;
	}

	public void setCalced(boolean calced) {
		this.calced = calced;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/** The values entered for the audit. */
	public ValueSet getValueSet() {
		if (valueSet == null) {
			valueSet = new ValueSet();
		}
		return valueSet;
	}

	/** The values the audit calculated. */
	public ValueSet getResultValueSet() {
		if (resultValueSet == null) {
			resultValueSet = new ValueSet();
		}
		return resultValueSet;
	}

	/** Submitted total minus audited total (审减 when positive). */
	public double getTotalDiff(CostItem item) {
		return item.getTotal() - getAuditTotal();
	}

	/** Starts the audit from the item's submitted figures. */
	public void assignAuditData(CostItem item) {
		// Takes only the total and the result values from the item; the entered values and the
		// mark stay as they were. Example: an item total of 1200 gives an audited total of 1200
		// and a difference of 0 until the audit is changed.
		auditTotal = item.getTotal();
		getResultValueSet().assign(item.getResultValueSet());
		calced = true;
	}

	@Override
	public BaseAudit clone() {
		try {
			// The copy gets its own value sets, so editing one audit's values never changes the
			// other's.
			BaseAudit result = (BaseAudit) super.clone();
			result.valueSet = (ValueSet) getValueSet().clone();
			result.resultValueSet = (ValueSet) getResultValueSet().clone();
			return result;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
