/*
 * Gives each described level a three-step name lookup: its own results, then its own objects, then
 * the project description through SurveyScript. It also provides the helpers its subclasses use to
 * keep and calculate cost tables by code. calcCostTabs is run after the children are summed and
 * feeds each table's total and line values into the level's results.
 */
package com.drametia.atom.cost.business.project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.SurveyScript;

/**
 * A level of the project tree with a project description (the project, a sub project, unit project or spec
 * listing): its names reach the description, and the cost tables it holds are worked out after its children.
 */
public abstract class SurveyCostItem extends CalcCostItem implements ISurvey {

	public List<BaseItem> getChildrenbyItem() {
		// Returns a copy, so callers may change the returned list without changing the children.
		return new ArrayList<BaseItem>(getChildren());
	}

	/** A value of the results, else 合计 or an item of the project description. */
	@Override
	public Double getValueByName(String name) {
		Double value = super.getValueByName(name);
		// Results win over the description: a stored value hides a description item of the same
		// name.
		return value != null ? value : SurveyScript.getValueByName(this, getSurvey(), name);
	}

	/** A child of that code, else an object of the level's own, else GK (the project description) or SUM (a sum over the children). */
	@Override
	public IScript getObjectByName(String name) {
		IScript obj = super.getObjectByName(name);
		if (obj == null) {
			obj = getOwnObjectByName(name);
		}
		return obj != null ? obj : SurveyScript.getObjectByName(this, getSurvey(), name);
	}

	/** An object of that code the level holds besides its children (a level without such objects has none). */
	protected IScript getOwnObjectByName(String name) {
		return null;
	}

	/** The first table of that code in the list. */
	protected static CostTab findCostTab(List<CostTab> tabs, String code) {
		// A null code matches nothing, and tables with a null code are never found.
		if (code == null) {
			return null;
		}
		for (CostTab tab : tabs) {
			if (code.equals(tab.getCode())) {
				return tab;
			}
		}
		return null;
	}

	/** Puts the table into the list in place of the table of the same code, or adds it at the end. */
	protected void putCostTab(List<CostTab> tabs, CostTab tab) {
		if (tab == null) {
			return;
		}
		// Ownership is set before the table is placed, also when it is appended.
		tab.setOwner(this);
		for (int i = 0; i < tabs.size(); i++) {
			String code = tabs.get(i).getCode();
			// A table with a null code never replaces another and is always appended.
			if (code != null && code.equals(tab.getCode())) {
				tabs.set(i, tab);
				return;
			}
		}
		tabs.add(tab);
	}

	/** Calculates the cost tables in order, each over the values before it; their totals, and their lines' values (FXHJ ...) not already there, join the results; the total is that of the last table. */
	protected void calcCostTabs(List<CostTab> tabs, IProjectParam projParam) {
		CostTab last = null;
		for (CostTab tab : tabs) {
			tab.calc(this, projParam);
			if (tab.getCode() != null) {
				getResultValueSet().setValue(tab.getCode(), tab.getTotal());
			}
			for (Map.Entry<String, Double> line : tab.getResultValueSet().getValues().entrySet()) {
				// For line values the first writer wins: if two tables both have a line FXHJ, the
				// first table's value stays. Table totals, set above, always overwrite.
				if (getResultValueSet().getValue(line.getKey()) == null) {
					getResultValueSet().setValue(line.getKey(), line.getValue());
				}
			}
			last = tab;
		}
		// With no tables, the total is left as it was.
		if (last != null) {
			setTotal(last.getTotal());
		}
	}
}
