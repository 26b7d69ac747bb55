/*
 * Describes a fee line to add and registers it with a table as JSON text under its fee code. Undo
 * drops that entry and deletes any line with the code.
 */
package com.drametia.atom.cost.business.project.policy;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;

/** Adds a fee line (code, name, base expression, rate) to a cost table, before a given line or last. */
public class CostTabPolicyAddFee extends CostTabPolicy {

	private String sno;

	private String baseExpr;

	private String units;

	private double rate;

	/**
	 * The level is 1 unless it is set.
	 */
	private int level = 1;

	private String insertBefore;

	public String getSno() {
		return sno;
	}

	public void setSno(String sno) {
		this.sno = sno;
	}

	public String getBaseExpr() {
		return baseExpr;
	}

	public void setBaseExpr(String baseExpr) {
		this.baseExpr = baseExpr;
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getInsertBefore() {
		return insertBefore;
	}

	public void setInsertBefore(String insertBefore) {
		this.insertBefore = insertBefore;
	}

	@Override
	public void applyTo(CostTab tab) {
		// The line is not built here. Its fields go into a JSON object whose text is passed with
		// the fee code to addRemoveFeeItem, and rate is written both as rate and as defRate.
		JSONObject json = new JSONObject();
		json.put("sno", sno);
		json.put("feeCode", getFeeCode());
		json.put("name", getName());
		json.put("units", units);
		json.put("level", Integer.valueOf(level));
		json.put("rate", Double.valueOf(rate));
		json.put("defRate", Double.valueOf(rate));
		json.put("baseExpr", baseExpr);
		json.put("insertBefore", insertBefore);
		tab.addRemoveFeeItem(getFeeCode(), json.toJSONString());
	}

	@Override
	public void undoFrom(CostTab tab) {
		// Undo needs no saved state, since the entry and the line are both found again by fee code
		// alone.
		tab.getRemoveFeeItems().remove(getFeeCode());
		CalcCostItem item = tab.getItemByCode(getFeeCode());
		if (item != null) {
			tab.delete(item);
		}
	}
}
