/*
 * The audit side of a cost item: a calculated flag, its own value set, copying audit data from an
 * item, and cloning.
 */
package com.drametia.atom.core.costlib.audit;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.summary.ValueSet;

/** The audit (审核) data kept on a cost item next to its submitted figures. */
public interface IAudit {

	public void setCalced(boolean calced);

	public ValueSet getValueSet();

	public void assignAuditData(CostItem item);

	public IAudit clone() throws CloneNotSupportedException;
}
