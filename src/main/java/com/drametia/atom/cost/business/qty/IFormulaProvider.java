/*
 * An item whose quantity is calculated by a MultyFormula. It exposes the formula and its
 * calculation unit, and takes the resulting quantity back.
 */
package com.drametia.atom.cost.business.qty;

import com.drametia.atom.core.costintf.IScript;

/** An item whose quantity comes from a quantity formula (a listing or a quota). */
public interface IFormulaProvider extends IScript {

	public MultyFormula getFormula();

	public void setFormula(MultyFormula formula);

	public String getCalcUnit();

	/** Takes over the value the formula calculated as the item's quantity. */
	public void updateQtyByFormula(double qty);
}
