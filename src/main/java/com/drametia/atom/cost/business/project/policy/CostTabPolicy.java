/*
 * Base of the single changes made to a table, keyed by feeCode. Subclasses make the change with
 * applyTo and take it back with undoFrom.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costlib.costitem.CostTab;

/** One change a policy file makes to a cost table, on the fee line of a fee code. */
public abstract class CostTabPolicy {

	private String feeCode;

	private String name;

	public String getFeeCode() {
		return feeCode;
	}

	public void setFeeCode(String feeCode) {
		this.feeCode = feeCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public abstract void applyTo(CostTab tab);

	public abstract void undoFrom(CostTab tab);
}
