/*
 * Holds the quantity formula of a listing or quota item and keeps it matched to the item's unit.
 * Setting the unit updates the formula's ratio, setting an expression replaces the formula with a
 * one-line formula of the same ratio, and recalcQty asks the formula to work the quantity out
 * again. Subclasses round that value with roundQty, which applies the sum ratio and the project's
 * precision. They also supply their audit, from which the audited quantity and the total
 * difference are read.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.QtyPriceAudit;
import com.drametia.atom.cost.business.qty.IFormulaProvider;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.business.util.UnitSyncUtil;

import java.math.BigDecimal;

/**
 * A priced item whose quantity comes from a quantity formula (a listing or a quota): the formula with its
 * unit and sum ratio, and the audited quantity shown next to the submitted one.
 */
public abstract class QtyCostItem extends CalcCostItem implements IFormulaProvider {

	public static final int DEFAULT_QTY_DEC = 3;

	public static final int DEFAULT_PRICE_DEC = 2;

	private Expression qtyExpression;

	private MultyFormula formula;

	private double qtySumRatio = 1d;

	private String calcUnit;

	private boolean enterpriseData;

	private boolean mainCtrlItem;

	public QtyCostItem() {
		// At construction the unit and the old expression are still null, so the formula starts
		// with the ratio for a null unit and no lines.
		formula = newFormula();
	}

	public String getCalcUnit() {
		return calcUnit;
	}

	/** Sets the unit and the formula's ratio for it (1/10 for "10m3"), without recalculating. */
	public void setCalcUnit(String calcUnit) {
		this.calcUnit = calcUnit;
		// Goes through getFormula, so a missing formula is made before its ratio is set.
		getFormula().updateSetRatio(UnitSyncUtil.getFormulaRatio(calcUnit));
	}

	/** Sets the unit; with recalc the quantity is worked out again with the new unit's ratio. */
	public void setCalcUnit(String calcUnit, boolean recalc) {
		setCalcUnit(calcUnit);
		if (recalc) {
			// Without recalc the quantity keeps the value worked out with the old unit until the
			// next recalcQty.
			recalcQty();
		}
	}

	public boolean isEnterpriseData() {
		return enterpriseData;
	}

	public void setEnterpriseData(boolean enterpriseData) {
		this.enterpriseData = enterpriseData;
	}

	public boolean isMainCtrlItem() {
		return mainCtrlItem;
	}

	public void setMainCtrlItem(boolean mainCtrlItem) {
		this.mainCtrlItem = mainCtrlItem;
	}

	public Expression getOldQtyExpression() {
		return qtyExpression;
	}

	/** The item's own formula; an item read from a file saved without one gets it here. */
	public MultyFormula getFormula() {
		if (formula == null) {
			formula = newFormula();
		}
		return formula;
	}

	/** A formula owned by this item with the unit's ratio, its single line the old expression where the item has one. */
	private MultyFormula newFormula() {
		MultyFormula result = new MultyFormula();
		result.setOwner(this);
		result.updateSetRatio(UnitSyncUtil.getFormulaRatio(calcUnit));
		if (qtyExpression != null) {
			QtyExpression qe = new QtyExpression();
			qe.setQtyExpr(qtyExpression.getExpr());
			qe.setFormula(result);
			result.getQtyExpressionList().add(qe);
		}
		return result;
	}

	public void setFormula(MultyFormula formula) {
		this.formula = formula;
	}

	public String getQtyExprStr() {
		return getFormula().getDispExpr();
	}

	/** Sets the quantity expression as the single line of a new quantity formula with the old one's ratio and works the quantity out. */
	public void setQtyExpr(String expr) {
		MultyFormula newFormula = new MultyFormula();
		newFormula.setOwner(this);
		// The ratio is read from the current formula before it is replaced, so a unit set earlier
		// still applies to the new expression.
		newFormula.updateSetRatio(getFormula().getRatio());
		QtyExpression qe = new QtyExpression();
		qe.setQtyExpr(expr);
		qe.setFormula(newFormula);
		newFormula.getQtyExpressionList().add(qe);
		formula = newFormula;
		// The field is set first, so recalcQty works on the new formula.
		recalcQty();
	}

	/** Sets the quantity expression; with notify the new totals are passed up to the owners. */
	public void setQtyExpr(String expr, boolean notify) {
		setQtyExpr(expr);
		if (notify) {
			calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
		}
	}

	public double getQtySumRatio() {
		return qtySumRatio;
	}

	/** Sets the factor the formula's value is multiplied by and works the quantity out again. */
	public void setQtySumRatio(double qtySumRatio) {
		this.qtySumRatio = qtySumRatio;
		recalcQty();
	}

	/** The formula's value times the sum ratio, to the project's quantity precision. */
	protected double roundQty(double value) {
		IProjectParam param = getProjectParam();
		int dec = param == null ? DEFAULT_QTY_DEC : param.getPrecision(this, "Qty");
		// Example: a formula value of 10 with sum ratio 0.5 gives 5, rounded to the "Qty"
		// precision, or to three decimals without project parameters.
		return FuncMath.roundFloatTo(value * qtySumRatio, dec);
	}

	/** Works the quantity out again from the formula with its ratio. */
	public void recalcQty() {
		getFormula().updateRecalc();
	}

	/** The precision of the price or total field ("Price", "Total") in the project, two decimals without parameters. */
	protected int getDec(IProjectParam projParam, String field) {
		return projParam == null ? DEFAULT_PRICE_DEC : projParam.getPrecision(this, field);
	}

	/** The quantity without trailing zeros. */
	static String format(double value) {
		// BigDecimal.valueOf works from the double's decimal text; 2.50 gives "2.5", and 100.0
		// gives "100" rather than "1E+2" because of toPlainString.
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	/** The item's audit when it is audited as its kind, else null. */
	protected abstract QtyPriceAudit getQtyPriceAudit();

	public String getFormatAuditQty() {
		QtyPriceAudit audit = getQtyPriceAudit();
		// An item without an audit shows an empty audited quantity.
		return audit == null ? "" : format(audit.getAuditQty());
	}

	public double getAuditTotalDiff() {
		QtyPriceAudit audit = getQtyPriceAudit();
		// Without an audit the whole total counts as the difference.
		return audit == null ? getTotal() : audit.getTotalDiff(this);
	}
}
