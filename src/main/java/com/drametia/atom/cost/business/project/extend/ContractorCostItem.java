/*
 * Cost line that either defers to the inherited expression calculation or computes its own total
 * from a stored value and rate, marking itself calculated either way.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;

/** One contractor service fee: the value of the works served times the fee rate (percent). */
public class ContractorCostItem extends CalcCostItem {

	private String serviceInfo;

	private double value;

	public String getServiceInfo() {
		return serviceInfo;
	}

	public void setServiceInfo(String serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	@Override
	public double calcInTab(CostTab tab, IScript env, CostItem tabOwner, IProjectParam projParam) {
		String expr = getBaseExpression();
		// A non-blank base expression hands the calculation to CalcCostItem; only without one is
		// value times rate used.
		if (expr != null && expr.trim().length() > 0) {
			return super.calcInTab(tab, env, tabOwner, projParam);
		}
		// The rate is a percent: a value of 200000 at rate 3 gives 200000 * 3 / 100 = 6000,
		// rounded to DEFAULT_TOTAL_DEC places.
		setTotal(FuncMath.roundFloatTo(value * getRate() / 100, DEFAULT_TOTAL_DEC));
		setCalced(true);
		return getTotal();
	}
}
