/*
 * Holds the state of one quota content so it can be put back later. The four-argument constructor
 * parses a combined number into code and sub-code and evaluates the quantity expression once into
 * qty. After that the fields are plain properties: changing qtyExp through its setter does not
 * re-evaluate qty.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costlib.script.CalcObj;

/** A saved copy of a quota content (material code, type and quantity) used to undo adjustments. */
public class ContentMemento {

	private String code;

	private String subCode;

	private String name;

	private String rcjType;

	private double qty;

	private String qtyExp;

	private boolean calcPercent;

	public ContentMemento() {
	}

	/** A saved content given by number (code or code_subCode), type, quantity expression and percent flag. */
	public ContentMemento(String code, String rcjType, String qtyExp, boolean calcPercent) {
		// Only an underscore after the first character splits the number, and the last underscore
		// is used: "0401_2" gives code "0401" and sub-code "2", and "a_b_c" gives "a_b" and "c".
		// "_2", or a number with no underscore, stays whole with a null sub-code.
		int pos = code == null ? -1 : code.lastIndexOf('_');
		this.code = pos > 0 ? code.substring(0, pos) : code;
		this.subCode = pos > 0 ? code.substring(pos + 1) : null;
		this.rcjType = rcjType;
		this.qtyExp = qtyExp;
		this.calcPercent = calcPercent;
		this.qty = evalQty(qtyExp);
	}

	/**
	 * A null, empty or blank expression yields 0 instead of failing the constructor, and so does
	 * one whose evaluation throws a RuntimeException.
	 */
	private static double evalQty(String expr) {
		if (expr == null || expr.trim().length() == 0) {
			return 0;
		}
		try {
			return CalcObj.getCalcObjInstance().calc(expr, null);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSubCode() {
		return subCode;
	}

	public void setSubCode(String subCode) {
		this.subCode = subCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRcjType() {
		return rcjType;
	}

	public void setRcjType(String rcjType) {
		this.rcjType = rcjType;
	}

	public double getQty() {
		return qty;
	}

	public void setQty(double qty) {
		this.qty = qty;
	}

	public String getQtyExp() {
		return qtyExp;
	}

	public void setQtyExp(String qtyExp) {
		this.qtyExp = qtyExp;
	}

	public boolean isCalcPercent() {
		return calcPercent;
	}

	public void setCalcPercent(boolean calcPercent) {
		this.calcPercent = calcPercent;
	}
}
