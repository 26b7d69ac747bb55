/*
 * Classifies each audited item by comparing its quantity and total with the values in its audit
 * record. Equal values give NONE, one side at zero gives ADD or DELETE, and anything else gives
 * MODIFY. REPLACE applies when the recorded original code differs from the current code. An item
 * without the expected audit record counts as ADD, and syncAuditData marks every audit in the
 * project as not calculated.
 */
package com.drametia.atom.cost.extend.audit;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.StringUtil;

/** Audit (审核) helpers: how an audited item changed against its pre-audit state. */
public class AuditOperator {

	/** How an item changed in the audit: unchanged, added, deleted, replaced by another, or modified. */
	public static enum AuditType {
		NONE, ADD, DELETE, REPLACE, MODIFY
	}

	private static boolean isZero(double value) {
		return Math.abs(value) < 0.0000001;
	}

	private static AuditType byValues(double auditQty, double qty, double auditTotal, double total) {
		// Both pairs must match within the tolerance for NONE. Audit values 0 and 0 with quantity
		// 5 and total 100 give ADD; the reverse gives DELETE.
		if (isZero(auditQty - qty) && isZero(auditTotal - total)) {
			return AuditType.NONE;
		}
		if (isZero(auditQty) && isZero(auditTotal) && !(isZero(qty) && isZero(total))) {
			return AuditType.ADD;
		}
		if (isZero(qty) && isZero(total) && !(isZero(auditQty) && isZero(auditTotal))) {
			return AuditType.DELETE;
		}
		return AuditType.MODIFY;
	}

	private static boolean isReplaced(String origCode, String code) {
		// Blank original codes never count; codes are compared trimmed, with a null code read as
		// empty.
		return origCode != null && origCode.trim().length() > 0 && !origCode.trim().equals(code == null ? "" : code.trim());
	}

	public static AuditType getListingAuditType(Listing listing) {
		IAudit audit = listing.getAudit();
		if (!(audit instanceof ListingAudit)) {
			return AuditType.ADD;
		}
		ListingAudit listingAudit = (ListingAudit) audit;
		AuditType type = byValues(listingAudit.getAuditQty(), listing.getQty(), listingAudit.getAuditTotal(), listing.getTotal());
		// REPLACE only overrides NONE and MODIFY, so an item added or deleted stays so even under
		// a new code.
		if ((type == AuditType.MODIFY || type == AuditType.NONE) && isReplaced(listingAudit.getOrigCode(), listing.getCode())) {
			return AuditType.REPLACE;
		}
		return type;
	}

	public static AuditType getQuotaAuditType(Quota quota) {
		IAudit audit = quota.getAudit();
		if (!(audit instanceof QuotaAudit)) {
			return AuditType.ADD;
		}
		QuotaAudit quotaAudit = (QuotaAudit) audit;
		AuditType type = byValues(quotaAudit.getAuditQty(), quota.getQty(), quotaAudit.getAuditTotal(), quota.getTotal());
		if ((type == AuditType.MODIFY || type == AuditType.NONE) && isReplaced(quotaAudit.getOrigCode(), quota.getCode())) {
			return AuditType.REPLACE;
		}
		return type;
	}

	public static AuditType getCalcCostItemAuditType(FlatCalcCostItem item) {
		IAudit audit = item.getAudit();
		if (!(audit instanceof BaseAudit)) {
			return AuditType.ADD;
		}
		// For normal lines, an unchanged rate and base expression give NONE even if the totals
		// differ.
		if (audit instanceof NormalCalcCostItemAudit && isZero(((NormalCalcCostItemAudit) audit).getAuditRate() - item.getRate())
				&& StringUtil.sameStr(((NormalCalcCostItemAudit) audit).getAuditBaseExpr(), item.getBaseExpression())) {
			return AuditType.NONE;
		}
		double auditTotal = ((BaseAudit) audit).getAuditTotal();
		// The audit total is passed for both quantity and total, so only totals decide.
		return byValues(auditTotal, item.getTotal(), auditTotal, item.getTotal());
	}

	public static void syncAuditData(Project project) {
		if (project == null) {
			return;
		}
		for (CostItem item : project.getChildrenByClass(CostItem.class)) {
			if (item.getAudit() != null) {
				// Only the calculated flag is cleared; no values change here.
				item.getAudit().setCalced(false);
			}
		}
	}
}
