/*
 * Maps cost table line codes to the audits of those lines, in insertion order.
 */
package com.drametia.atom.cost.business.audit;

import java.util.LinkedHashMap;
import java.util.Map;

/** The audited lines of a cost table, by line code. */
public class CostTabAudit extends BaseAudit {

	private Map<String, NormalCalcCostItemAudit> audits = new LinkedHashMap<String, NormalCalcCostItemAudit>();

	public NormalCalcCostItemAudit getAudit(String code) {
		return audits.get(code);
	}

	public void putAudit(String code, NormalCalcCostItemAudit audit) {
		audits.put(code, audit);
	}

	public Map<String, NormalCalcCostItemAudit> getAudits() {
		return audits;
	}

	@Override
	public CostTabAudit clone() {
		try {
			CostTabAudit copy = (CostTabAudit) super.clone();
			// The copy gets its own map but shares the line audit objects, so a line audit changed
			// through the copy also changes in the original.
			copy.audits = new LinkedHashMap<String, NormalCalcCostItemAudit>(audits);
			return copy;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
