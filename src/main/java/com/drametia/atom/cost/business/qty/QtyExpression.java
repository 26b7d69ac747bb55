/*
 * Keeps one formula line: an Expression holding the text and its evaluated value, a count kept as
 * text, and a flag saying whether the line joins the formula's sum. calc fills the value, and
 * getQty gives value times count for MultyFormula to add up.
 */
package com.drametia.atom.cost.business.qty;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;

/** One line of a quantity formula: a coded expression, how many times it counts, and whether it is summed. */
public class QtyExpression {

	private String code;

	private String name;

	private String position;

	/**
	 * The count is kept as text, and getSumValue parses it each time it is read.
	 */
	private String sum = "1";

	private boolean collect = true;

	private Expression expression = new Expression();

	private MultyFormula formula;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getSum() {
		return sum;
	}

	public void setSum(String sum) {
		this.sum = sum;
	}

	public double getSumValue() {
		// A blank or unparseable count acts as 1; " 2.5 " gives 2.5.
		if (sum == null || sum.trim().length() == 0) {
			return 1d;
		}
		try {
			return Double.parseDouble(sum.trim());
		} catch (NumberFormatException e) {
			return 1d;
		}
	}

	public boolean isCollect() {
		return collect;
	}

	public void setCollect(boolean collect) {
		this.collect = collect;
	}

	public Expression getExpression() {
		return expression;
	}

	public void setExpression(Expression expression) {
		this.expression = expression;
	}

	public String getQtyExpr() {
		return expression.getExpr();
	}

	public void setQtyExpr(String expr) {
		expression.setExpr(expr);
	}

	public MultyFormula getFormula() {
		return formula;
	}

	public void setFormula(MultyFormula formula) {
		this.formula = formula;
	}

	/** Evaluates the expression over the environment and keeps the value. */
	public double calc(IScript env) {
		String expr = expression.getExpr();
		// Blank text counts as an evaluated 0.
		if (expr == null || expr.trim().length() == 0) {
			expression.setValue(0d);
			expression.setCalced(true);
			return 0;
		}
		// A plain number such as "12.5" is taken directly, without the script. Any other text is
		// handed to Expression.calc with the environment.
		try {
			expression.setValue(Double.parseDouble(expr.trim()));
			expression.setCalced(true);
			return expression.getValue();
		} catch (NumberFormatException e) {
			return expression.calc(env);
		}
	}

	/** This line's share of the formula: its value times its count. */
	public double getQty() {
		// Rounded to six decimals, so 0.1 with count 3 gives 0.3 rather than 0.30000000000000004.
		return FuncMath.roundFloatTo(expression.getValue() * getSumValue(), 6);
	}
}
