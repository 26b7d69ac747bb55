/*
 * Contract for the rate tables that FeeRateService reads by fee code and by the item's fee
 * category value.
 */
package com.drametia.atom.cost.business.project.fee;

/** Fee rates by fee code and fee category (取费类别), as set for one fee holder. */
public interface IRateTable {

	void setRate(String code, String category, String rate);

	String getRate(String code, String category);

	void assign(IRateTable src);

	void clear();

	boolean isEmpty();
}
