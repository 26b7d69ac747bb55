/*
 * Supplies grid values for cost-tab rows. It unwraps TreeNode rows to a FlatCalcCostItem and
 * returns null for anything else. Audit fields are read through getCalcCostItemFieldValue, which
 * first looks for a QuotaAudit on the item's grandparent Quota and finds the per-code audit in its
 * tab audit. Rate and expression fields are formatted for display. Remaining fields go to
 * PSBaseItemGetterHelper and then to EasyDataViewer.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.costitem.flat.IndexMaintainUtil;
import com.drametia.atom.core.util.ExprFormatTypeCtrl;
import com.drametia.atom.core.util.ExpressionFormat;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.FormatUtil;

public class CostTabGetterDataViewer extends EasyDataViewer {

	/**
	 * These are the field names the grid asks for, which getFieldValue and subclasses match
	 * against.
	 */
	public static final String AUDIT_TOTAL_DIFF = "audit.totalDiff";
	public static final String AUDIT_BASE_EXPR = "audit.auditBaseExpr";
	public static final String AUDIT_RATE = "audit.auditRate";
	public static final String AUDIT_BASE_VALUE = "audit.auditBaseValue";
	public static final String AUDIT_TOTAL = "audit.auditTotal";
	public static final String AUDIT_TAG = "audit.tag";
	public static final String RATE_FILENAME = "rate";
	public static final String EXPRESSION = "baseExpression.expr";
	public static final String SUMITEM = "SUMITEM";

	@Override
	public Object getFieldValue(Object obj, String fieldName) {

		// A null or empty field name returns null without inspecting the row.
		if (fieldName == null || "".equals(fieldName)) {
			return null;
		}
		FlatCalcCostItem item = getCalcCostItem(obj);
		if (item == null) {
			return null;
		}

		// These audit fields need both an owner and a grandparent. Items without them skip this
		// branch and reach the generic lookup further down.
		if ((AUDIT_TOTAL.equals(fieldName) || AUDIT_BASE_VALUE.equals(fieldName)) && item.getOwner() != null && item.getOwner().getOwner() != null) {
			return getCalcCostItemFieldValue(item, fieldName);
		}

		// A Double rate of zero shows blank, and any other rate is formatted with three decimals.
		// Non-Double results pass through unchanged.
		if (AUDIT_RATE.equals(fieldName) && item.getOwner() != null && item.getOwner().getOwner() != null) {
			Object object = getCalcCostItemFieldValue(item, fieldName);
			if (object != null && object instanceof Double) {
				double rate = (double) object;
				if (rate == 0) {
					return null;
				}
				return FormatUtil.formatDecimal(rate, 3);
			}
			return object;
		}

		if (AUDIT_TAG.equals(fieldName) && item.getOwner() != null && item.getOwner().getOwner() != null) {
			// 标志
			return getCalcCostItemFieldValue(item, fieldName);
		}

		// The base expression is formatted against the owning FlatCostTab with the current format
		// type. Any other case returns null.
		if (AUDIT_BASE_EXPR.equals(fieldName) && item.getOwner() != null && item.getOwner().getOwner() != null) {
			// 审核基数
			Object object = getCalcCostItemFieldValue(item, fieldName);
			if (object != null && object instanceof String && item.getOwner() instanceof FlatCostTab) {
				String str = object.toString();
				return ExpressionFormat.formatExpression((FlatCostTab) item.getOwner(), str, ExprFormatTypeCtrl.getInstance().getType());
			}
			return null;
		}

		// Only the direct owner is required here, because the grandparent is reached only through
		// an instanceof check, which is false for null.
		if (AUDIT_TOTAL_DIFF.equals(fieldName) && item.getOwner() != null) {
			// 审核差额
			return getCalcCostItemFieldValue(item, fieldName);
		}

		if ("ctrlTotal".equals(fieldName)) {
			return item.getCtrlTotal();
		}
		if ("rowIndex".equals(fieldName)) {
			return IndexMaintainUtil.getRowNoStr(item.getItemIndex());
		}

		if (EXPRESSION.equals(fieldName)) {
			return ExpressionFormat.formatExpression(item, ExprFormatTypeCtrl.getInstance().getType());
		}

		// A zero rate shows blank.
		if (RATE_FILENAME.equals(fieldName)) {
			if (item.getRate() == 0) {
				return null;
			}
			return FormatUtil.formatDecimal(item.getRate(), 3);
		}
		if ("HT_EXPR".equals(fieldName)) {
			return PSConstantUtil.getStringValue(item, "HT_EXPR");
		}
		// The helper's non-null result wins over EasyDataViewer's own lookup.
		Object data = PSBaseItemGetterHelper.getPSFieldValue(this, item, fieldName);
		if (data != null) {
			return data;
		}
		return super.getFieldValue(item, fieldName);
	}

	/**
	 * When the grandparent is a Quota with a QuotaAudit, values come from the per-code audit in
	 * its tab audit. A missing entry gives a default: 0d, 0 for the tag, "" for the expression, or
	 * the item total for the difference. Other owners handle only the difference, using the item's
	 * own audit.
	 */
	private Object getCalcCostItemFieldValue(FlatCalcCostItem item, String fieldName) {
		if (item.getOwner().getOwner() instanceof Quota) {

			Quota quota = (Quota) item.getOwner().getOwner();
			if (quota.getAudit() instanceof QuotaAudit) {
				QuotaAudit quotaAudit = (QuotaAudit) quota.getAudit();
				NormalCalcCostItemAudit calcCostItemAudit = quotaAudit.getTabAudit().getAudit(item.getCode());

				if (AUDIT_RATE.equals(fieldName)) {
					if (calcCostItemAudit == null) {
						return 0d;
					}
					return calcCostItemAudit.getAuditRate();
				}
				if (AUDIT_TOTAL.equals(fieldName)) {
					if (calcCostItemAudit == null) {
						return 0d;
					}
					return calcCostItemAudit.getAuditTotal();
				}
				if (AUDIT_TAG.equals(fieldName)) {
					if (calcCostItemAudit == null) {
						// The tag default is the int 0, not a double.
						return 0;
					}
					return calcCostItemAudit.getTag();
				}
				if (AUDIT_BASE_VALUE.equals(fieldName)) {
					if (calcCostItemAudit == null) {
						return 0d;
					}
					return calcCostItemAudit.getAuditBaseValue();
				}
				if (AUDIT_BASE_EXPR.equals(fieldName)) {
					if (calcCostItemAudit == null) {
						return "";
					}
					return calcCostItemAudit.getAuditBaseExpr();
				}
				if (AUDIT_TOTAL_DIFF.equals(fieldName)) {
					if (calcCostItemAudit == null) {
						return item.getTotal();
					}
					return calcCostItemAudit.getTotalDiff(item);
				}
			}
		}
		// This path serves items whose grandparent is not an audited Quota. A
		// NormalCalcCostItemAudit computes the difference, and otherwise the full total is used.
		if (AUDIT_TOTAL_DIFF.equals(fieldName)) {
			if (item.getAudit() instanceof NormalCalcCostItemAudit) {
				NormalCalcCostItemAudit calcCostItemAudit = (NormalCalcCostItemAudit) item.getAudit();
				return calcCostItemAudit.getTotalDiff(item);
			}
			return item.getTotal();
		}
		// Any audit field not resolved above goes to EasyDataViewer.
		return super.getFieldValue(item, fieldName);
	}

	public FlatCalcCostItem getCalcCostItem(Object obj) {
		// Grid rows may arrive as TreeNodes wrapping the item, so the node's data is checked
		// instead.
		obj = (obj instanceof TreeNode) ? ((TreeNode) obj).getData() : obj;
		if (!(obj instanceof FlatCalcCostItem)) {
			return null;
		}
		FlatCalcCostItem calcCostItem = (FlatCalcCostItem) obj;
		return calcCostItem;
	}
}
