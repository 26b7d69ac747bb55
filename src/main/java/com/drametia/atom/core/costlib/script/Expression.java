/*
 * Keeps an expression text with its last result. calc evaluates the text on the shared CalcObj
 * instance, stores the value and marks it calculated, and setExpr clears that mark.
 */
package com.drametia.atom.core.costlib.script;

import com.drametia.atom.core.costintf.IScript;

/** An expression text and the value it last calculated to. */
public class Expression implements Cloneable {

	private String expr;
	private double value;
	private boolean calced;

	public Expression() {
	}

	public Expression(String expr) {
		this.expr = expr;
	}

	public String getExpr() {
		return expr;
	}

	public void setExpr(String expr) {
		this.expr = expr;
		this.calced = false;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	/**
	 * A null value is stored as 0; setting a value leaves the calculated mark as it is.
	 */
	public void setValue(Double value) {
		this.value = value == null ? 0 : value.doubleValue();
	}

	public boolean isCalced() {
		return calced;
	}

	public void setCalced(boolean calced) {
		this.calced = calced;
	}

	public double calc(IScript env) {
		value = CalcObj.getCalcObjInstance().calc(expr, env);
		calced = true;
		return value;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		return expr == null ? "" : expr;
	}
}
