/*
 * Holds the lines of a multi-line quantity formula and turns them into one quantity for its owner.
 * Each QtyExpression line is evaluated on its own. getSumQty adds the collected lines that are not
 * captions, and updateRecalc multiplies that sum by the ratio, caches it in value and passes it to
 * the owner's updateQtyByFormula. The ratio setters only store the number, so value stays stale
 * until updateRecalc or roundQty runs.
 */
package com.drametia.atom.cost.business.qty;

import com.drametia.atom.core.costlib.script.FuncMath;

import java.util.ArrayList;
import java.util.List;

/** A quantity formula of several lines: the summed lines times the unit ratio give the item's quantity. */
public class MultyFormula {

	/**
	 * The owner is the environment the lines are evaluated over, and it receives the recalculated
	 * value; while it is null, nothing is notified.
	 */
	private IFormulaProvider owner;

	private List<QtyExpression> qtyExpressionList = new ArrayList<QtyExpression>();

	/**
	 * Starts at 1, so a formula whose ratio is never set gives the plain sum.
	 */
	private double ratio = 1d;

	/**
	 * Only the constructor, updateRecalc and roundQty write this cached result, so getValue can
	 * lag behind edited lines or an edited ratio.
	 */
	private double value;

	public MultyFormula() {
	}

	/** A formula of one line with that expression, its value worked out where the expression is a number. */
	public MultyFormula(String expr) {
		QtyExpression qe = new QtyExpression();
		qe.setQtyExpr(expr);
		qe.setFormula(this);
		// No owner is set yet, so the line is evaluated with a null environment; a plain number is
		// parsed directly.
		qe.calc(null);
		qtyExpressionList.add(qe);
		// The ratio is still 1 here, so the value is the line's quantity without scaling.
		value = getSumQty();
	}

	public IFormulaProvider getOwner() {
		return owner;
	}

	public void setOwner(IFormulaProvider owner) {
		this.owner = owner;
	}

	public List<QtyExpression> getQtyExpressionList() {
		return qtyExpressionList;
	}

	public void setQtyExpressionList(List<QtyExpression> qtyExpressionList) {
		this.qtyExpressionList = qtyExpressionList;
	}

	public double getRatio() {
		return ratio;
	}

	public double getValue() {
		return value;
	}

	public void setRatio(double ratio) {
		this.ratio = ratio;
	}

	/** Sets the unit ratio (1/10 for a unit of "10m3") without recalculating. */
	public void updateSetRatio(double ratio) {
		this.ratio = ratio;
	}

	/** The sum of the collected lines, before the unit ratio. */
	public double getSumQty() {
		double sum = 0;
		for (QtyExpression qe : qtyExpressionList) {
			// Example: a line worth 2 and a line worth 3 with count 2 give 2 + 6 = 8.
			if (qe.isCollect() && !(qe instanceof CaptionQtyExpression)) {
				sum += qe.getQty();
			}
		}
		return sum;
	}

	/** Recalculates every line, the formula value, and hands the value to the owner. */
	public void updateRecalc() {
		for (QtyExpression qe : qtyExpressionList) {
			if (!(qe instanceof CaptionQtyExpression)) {
				qe.calc(owner);
			}
		}
		// Lines are evaluated first so the sum reads fresh values; a sum of 8 with a ratio of 0.1
		// gives 0.8.
		value = getSumQty() * ratio;
		if (owner != null) {
			owner.updateQtyByFormula(value);
		}
	}

	/** Rounds every line's value and the formula value to the given decimals. */
	public void roundQty(int dec) {
		for (QtyExpression qe : qtyExpressionList) {
			// The rounded value is written back into each line, so later sums and getQty calls use
			// it too.
			qe.getExpression().setValue(FuncMath.roundFloatTo(qe.getExpression().getValue(), dec));
		}
		value = FuncMath.roundFloatTo(getSumQty() * ratio, dec);
	}

	/** The formula as shown: the collected lines joined by "+", with counts other than 1 as a factor. */
	public String getDispExpr() {
		StringBuilder sb = new StringBuilder();
		for (QtyExpression qe : qtyExpressionList) {
			if (!qe.isCollect() || qe instanceof CaptionQtyExpression) {
				continue;
			}
			String expr = qe.getQtyExpr();
			if (expr == null || expr.trim().length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('+');
			}
			double sum = qe.getSumValue();
			// A line "3*4" with count "2" shows as "(3*4)*2". A count that reads as 1, including a
			// blank or unparseable one, leaves the expression bare.
			if (sum != 1d) {
				sb.append('(').append(expr).append(")*").append(qe.getSum());
			} else {
				sb.append(expr);
			}
		}
		return sb.toString();
	}
}
