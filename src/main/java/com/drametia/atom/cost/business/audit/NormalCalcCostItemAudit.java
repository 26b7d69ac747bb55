/*
 * Holds the audited base and rate of a calculated cost line and works out its audited total. The
 * base can come from an expression evaluated through CalcObj against a script environment, or stay
 * as a stored value; calcExpr then rounds base times rate over 100 and marks the audit calculated.
 * assignAuditData seeds all three values from the item.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.core.costlib.script.FuncMath;

/** The audited base (expression and value) and rate of a cost-table line; its total is base times rate percent. */
public class NormalCalcCostItemAudit extends BaseAudit {

	private String auditBaseExpr;

	private double auditBaseValue;

	/**
	 * Starts at 100, so an untouched rate makes the total equal to the base.
	 */
	private double auditRate = 100d;

	public String getAuditBaseExpr() {
		return auditBaseExpr;
	}

	public void setAuditBaseExpr(String auditBaseExpr) {
		this.auditBaseExpr = auditBaseExpr;
	}

	public double getAuditBaseValue() {
		return auditBaseValue;
	}

	public void setAuditBaseValue(double auditBaseValue) {
		this.auditBaseValue = auditBaseValue;
	}

	public void setAuditBaseValue(Double auditBaseValue) {
		setAuditBaseValue(auditBaseValue == null ? 0 : auditBaseValue.doubleValue());
	}

	public double getAuditRate() {
		return auditRate;
	}

	public void setAuditRate(double auditRate) {
		this.auditRate = auditRate;
	}

	/** Works the audited base out of its expression over the environment, then the audited total. */
	public double calcExpr(IScript env, int dec) {
		// A null or blank expression keeps the stored base value instead of evaluating anything.
		if (auditBaseExpr != null && auditBaseExpr.trim().length() > 0) {
			auditBaseValue = CalcObj.getCalcObjInstance().calc(auditBaseExpr, env);
		}
		// Example: base 1000, rate 3.5 and dec 2 give 35.0.
		setAuditTotal(FuncMath.roundFloatTo(auditBaseValue * auditRate / 100, dec));
		setCalced(true);
		return getAuditTotal();
	}

	public double getTotalDiff(CalcCostItem item) {
		return super.getTotalDiff(item);
	}

	@Override
	public void assignAuditData(CostItem item) {
		super.assignAuditData(item);
		if (item instanceof CalcCostItem) {
			CalcCostItem calcItem = (CalcCostItem) item;
			auditBaseExpr = calcItem.getBaseExpression();
			auditBaseValue = calcItem.getBaseValue();
			auditRate = calcItem.getRate();
		}
	}
}
