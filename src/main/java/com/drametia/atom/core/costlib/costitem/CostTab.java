/*
 * Calculates a cost table of fee lines in list order. Each CalcCostItem is computed by calcLine,
 * and its total is stored in the tab's result values under its code. TabScript lets later base
 * expressions read those codes before falling back to the tab's owner. Nested lines are calculated
 * before their parent line. The tab total is the sum line's total when sumCode names a line, and
 * otherwise the sum of the top-level line totals.
 */
package com.drametia.atom.core.costlib.costitem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.variable.VariableMap;

/** A cost table: fee lines calculated in order, each over the codes of earlier lines and its owner's values. */
public class CostTab extends CostItem {

	private String sumCode;
	private String allSumCode;
	private Map<String, String> rateExprs = new LinkedHashMap<String, String>();
	private Map<String, String> removeFeeItems = new LinkedHashMap<String, String>();

	public String getSumCode() {
		return sumCode;
	}

	public void setSumCode(String sumCode) {
		this.sumCode = sumCode;
	}

	public String getAllSumCode() {
		return allSumCode;
	}

	public void setAllSumCode(String allSumCode) {
		this.allSumCode = allSumCode;
	}

	public Map<String, String> getRateExprs() {
		if (rateExprs == null) {
			rateExprs = new LinkedHashMap<String, String>();
		}
		return rateExprs;
	}

	public void setRateExprs(Map<String, String> rateExprs) {
		this.rateExprs = rateExprs;
	}

	public void addRateExpr(String code, String expr) {
		getRateExprs().put(code, expr);
	}

	public Map<String, String> getRemoveFeeItems() {
		if (removeFeeItems == null) {
			removeFeeItems = new LinkedHashMap<String, String>();
		}
		return removeFeeItems;
	}

	/**
	 * The JSON is always recorded under code, but a line is built only when no line has that code
	 * yet and the JSON is not null. The line's code is feeCode when present, else code; rate,
	 * defRate and level are set only when present. The line goes before the line coded
	 * insertBefore, or at the end when that key is missing or unmatched.
	 */
	public void addRemoveFeeItem(String code, String itemJson) {
		getRemoveFeeItems().put(code, itemJson);
		if (getItemByCode(code) != null || itemJson == null) {
			return;
		}
		JSONObject json = JSON.parseObject(itemJson);
		CalcCostItem item = createCalcCostItem();
		item.setSno(json.getString("sno"));
		item.setCode(json.containsKey("feeCode") ? json.getString("feeCode") : code);
		item.setName(json.getString("name"));
		item.setUnits(json.getString("units"));
		if (json.containsKey("rate")) {
			item.setRate(json.getDoubleValue("rate"));
		}
		if (json.containsKey("defRate")) {
			item.setDefaultRate(json.getDoubleValue("defRate"));
		}
		item.setBaseExpression(json.getString("baseExpr"));
		if (item instanceof FlatCalcCostItem && json.containsKey("level")) {
			((FlatCalcCostItem) item).setLevel(json.getIntValue("level"));
		}
		int index = getItemIndexByCode(json.getString("insertBefore"));
		if (index < 0) {
			add(item);
		} else {
			insert(index, item);
		}
	}

	public CalcCostItem createCalcCostItem() {
		return new CalcCostItem();
	}

	/**
	 * Returns an index into the full child list, counting non-line children too, so it fits
	 * insert. Gives -1 for a null code, no children or no match.
	 */
	public int getItemIndexByCode(String code) {
		if (code == null || items == null) {
			return -1;
		}
		for (int i = 0; i < items.size(); i++) {
			BaseItem item = items.get(i);
			if (item instanceof CalcCostItem && code.equals(item.getCode())) {
				return i;
			}
		}
		return -1;
	}

	public CalcCostItem getItemByCode(String code) {
		if (code == null) {
			return null;
		}
		for (CalcCostItem item : getChildrenByClass(CalcCostItem.class)) {
			if (code.equals(item.getCode())) {
				return item;
			}
		}
		return null;
	}

	public CalcCostItem getItemByName(String name) {
		if (name == null) {
			return null;
		}
		for (CalcCostItem item : getChildrenByClass(CalcCostItem.class)) {
			if (name.equals(item.getName())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * True only when sumCode is non-empty and equals the line's code.
	 */
	public boolean isSumItem(CalcCostItem item) {
		return item != null && sumCode != null && sumCode.length() > 0 && sumCode.equals(item.getCode());
	}

	public int getChildItemCount(Class<?> clazz) {
		int count = 0;
		if (items == null) {
			return count;
		}
		for (BaseItem item : items) {
			if (clazz.isInstance(item)) {
				count++;
			}
		}
		return count;
	}

	public boolean isAMode() {
		if (items == null) {
			return false;
		}
		for (BaseItem item : items) {
			if (item.hasChildren()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the fields and the map contents, then replaces all children with clones of the
	 * source's children. A child that can't be cloned stops the copy with IllegalStateException,
	 * leaving the children added so far.
	 */
	public void assign(CostTab src) {
		if (src == null || src == this) {
			return;
		}
		setCode(src.getCode());
		setName(src.getName());
		setRemark(src.getRemark());
		sumCode = src.sumCode;
		allSumCode = src.allSumCode;
		rateExprs = new LinkedHashMap<String, String>(src.getRateExprs());
		removeFeeItems = new LinkedHashMap<String, String>(src.getRemoveFeeItems());
		setTotal(src.getTotal());
		getResultValueSet().assign(src.getResultValueSet());
		clear();
		for (BaseItem item : src.getChildren()) {
			try {
				add((BaseItem) item.clone());
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Override
	public void calc(IProjectParam projParam) {
		IBaseItem owner = getOwner();
		calc(owner instanceof CostItem ? (CostItem) owner : null, projParam);
	}

	/**
	 * Result values are cleared first, so codes removed since the last run don't linger. Looping
	 * over a copy of the list keeps a line edit during calculation from disturbing the loop.
	 * Example: top lines A=100 and B=50 with no matching sum line give a total of 150.
	 */
	public void calc(CostItem owner, IProjectParam projParam) {
		ValueSet vs = getResultValueSet();
		vs.clear();
		IScript env = new TabScript(owner);
		double topSum = 0;
		if (items != null) {
			for (BaseItem item : new ArrayList<BaseItem>(items)) {
				if (item instanceof CalcCostItem) {
					topSum += calcLine((CalcCostItem) item, env, owner, projParam);
				}
			}
		}
		CalcCostItem sumItem = getItemByCode(sumCode);
		setTotal(sumItem != null ? sumItem.getTotal() : topSum);
		setCalced(true);
	}

	/**
	 * Sub-lines are computed first and stored by code, but only the line's own total is returned,
	 * so they don't add to topSum. A line with an empty or null code is calculated but not stored.
	 */
	private double calcLine(CalcCostItem line, IScript env, CostItem owner, IProjectParam projParam) {
		List<BaseItem> subs = line.hasChildren() ? line.getChildren() : null;
		if (subs != null) {
			for (BaseItem sub : new ArrayList<BaseItem>(subs)) {
				if (sub instanceof CalcCostItem) {
					calcLine((CalcCostItem) sub, env, owner, projParam);
				}
			}
		}
		double total = line.calcInTab(this, env, owner, projParam);
		if (line.getCode() != null && line.getCode().length() > 0) {
			getResultValueSet().setValue(line.getCode(), total);
		}
		return total;
	}

	/**
	 * Own result values are checked first. When there is an owner, its answer is returned even if
	 * it is null, so BaseItem's lookup is reached only for a tab without an owner.
	 */
	@Override
	public Double getValueByName(String name) {
		Double value = getResultValueSet().getValue(name);
		if (value != null) {
			return value;
		}
		IBaseItem owner = getOwner();
		if (owner != null) {
			return owner.getValueByName(name);
		}
		return super.getValueByName(name);
	}

	@Override
	public CostTab clone() throws CloneNotSupportedException {
		CostTab result = (CostTab) super.clone();
		// The maps are copied so the clone and this tab can edit them separately.
		result.rateExprs = new LinkedHashMap<String, String>(getRateExprs());
		result.removeFeeItems = new LinkedHashMap<String, String>(getRemoveFeeItems());
		return result;
	}

	/**
	 * The environment for base expressions. Values resolve from this tab's line totals before the
	 * owner's, and objects from the owner before this tab. For variables, the owner's are taken
	 * first and the tab's values are put after them.
	 */
	private class TabScript implements IScript {
		private final CostItem owner;

		TabScript(CostItem owner) {
			this.owner = owner;
		}

		public Double getValueByName(String name) {
			Double value = getResultValueSet().getValue(name);
			if (value == null && owner != null) {
				value = owner.getValueByName(name);
			}
			return value;
		}

		public IScript getObjectByName(String name) {
			IScript obj = owner == null ? null : owner.getObjectByName(name);
			return obj != null ? obj : CostTab.this.getObjectByName(name);
		}

		public void getVariables(VariableMap varMap) {
			if (owner != null) {
				owner.getVariables(varMap);
			}
			varMap.putAll(getResultValueSet().getValues());
		}
	}
}
