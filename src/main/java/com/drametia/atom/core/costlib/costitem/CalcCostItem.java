/*
 * Calculates one fee line of a cost table. The owning tab calls calcInTab, which evaluates the
 * base expression in the tab's script environment, multiplies it by the rate as a percent, rounds
 * it and stores the total. The rounding precision comes from the tab's owner or from the project
 * parameters. RATE and BASE are exposed as names so that other expressions can read them.
 */
package com.drametia.atom.core.costlib.costitem;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.ICostTabPrecisionCtrl;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;

/** A fee line: serial number, code, name, base expression and rate (percent); its total is base value × rate / 100. */
public class CalcCostItem extends CostItem {

	public static final int DEFAULT_TOTAL_DEC = -2;

	private String sno;
	private Expression base = new Expression();
	private double rate;
	private double defaultRate;
	private String units;
	private String workContent;
	private String comment;
	private String XMTZ;
	private String JSGZ;
	private double ctrlTotal;

	public String getSno() {
		return sno;
	}

	public void setSno(String sno) {
		this.sno = sno;
	}

	public Expression getBase() {
		if (base == null) {
			base = new Expression();
		}
		return base;
	}

	public String getBaseExpression() {
		return getBase().getExpr();
	}

	/**
	 * Changing the base marks the line as not calculated, so it is collected by addUnCalcItem
	 * until it is calculated again.
	 */
	public void setBaseExpression(String expr) {
		getBase().setExpr(expr);
		setCalced(false);
	}

	public void setBaseExpression(Expression base) {
		this.base = base;
		setCalced(false);
	}

	public double getBaseValue() {
		return getBase().getValue();
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	/**
	 * A null rate is stored as 0.
	 */
	public void setRate(Double rate) {
		this.rate = rate == null ? 0 : rate.doubleValue();
	}

	public double getDefaultRate() {
		return defaultRate;
	}

	public void setDefaultRate(double defaultRate) {
		this.defaultRate = defaultRate;
	}

	public void setDefaultRate(Double defaultRate) {
		this.defaultRate = defaultRate == null ? 0 : defaultRate.doubleValue();
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public String getWorkContent() {
		return workContent;
	}

	public void setWorkContent(String workContent) {
		this.workContent = workContent;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getXMTZ() {
		return XMTZ;
	}

	public void setXMTZ(String xMTZ) {
		XMTZ = xMTZ;
	}

	public String getJSGZ() {
		return JSGZ;
	}

	public void setJSGZ(String jSGZ) {
		JSGZ = jSGZ;
	}

	public double getCtrlTotal() {
		return ctrlTotal;
	}

	public void setCtrlTotal(double ctrlTotal) {
		this.ctrlTotal = ctrlTotal;
	}

	/**
	 * RATE and BASE are matched ignoring case. Any other name goes to CostItem's lookup of result
	 * values and total.
	 */
	@Override
	public Double getValueByName(String name) {
		if ("RATE".equalsIgnoreCase(name)) {
			return Double.valueOf(rate);
		}
		if ("BASE".equalsIgnoreCase(name)) {
			return Double.valueOf(getBaseValue());
		}
		return super.getValueByName(name);
	}

	/**
	 * Walks up the owners to the nearest CostTab, and gives null if none is found.
	 */
	public CostTab getOwnerCostTab() {
		IBaseItem owner = getOwner();
		while (owner != null && !(owner instanceof CostTab)) {
			owner = owner.getOwner();
		}
		return (CostTab) owner;
	}

	/**
	 * A blank base expression is not evaluated, so the base keeps its last value. Example: a base
	 * of 12000 and a rate of 3.5 give 12000 × 3.5 / 100 = 420 before rounding to the chosen
	 * precision.
	 */
	public double calcInTab(CostTab tab, IScript env, CostItem tabOwner, IProjectParam projParam) {
		String expr = getBaseExpression();
		if (expr != null && expr.trim().length() > 0) {
			getBase().calc(env);
		}
		int dec = totalPrecision(tab, tabOwner, projParam);
		setTotal(FuncMath.roundFloatTo(getBaseValue() * rate / 100, dec));
		setCalced(true);
		return getTotal();
	}

	/**
	 * The tab's owner decides first if it implements ICostTabPrecisionCtrl; it is given the tab
	 * code, this line's code and whether this is the sum line. Otherwise the project's Total
	 * precision for that owner is used, and DEFAULT_TOTAL_DEC only when either of them is missing.
	 */
	private int totalPrecision(CostTab tab, CostItem tabOwner, IProjectParam projParam) {
		if (tabOwner instanceof ICostTabPrecisionCtrl) {
			return ((ICostTabPrecisionCtrl) tabOwner).getCostTabTotalPrecision(projParam, tab.getCode(), getCode(),
					tab.isSumItem(this));
		}
		if (projParam != null && tabOwner != null) {
			return projParam.getPrecision(tabOwner, "Total");
		}
		return DEFAULT_TOTAL_DEC;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		CalcCostItem result = (CalcCostItem) super.clone();
		// The base expression is cloned, so editing the copy's base leaves this line's base
		// untouched.
		result.base = (Expression) getBase().clone();
		return result;
	}
}
