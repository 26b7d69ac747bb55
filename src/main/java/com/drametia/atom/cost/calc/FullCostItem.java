/*
 * Each calc clears the item's results, then adds every collected item's results and total into
 * them. Without a spec listing template it keeps that direct total as its own. Otherwise it clones
 * the template and calculates the copy with this item as owner, taking the copy's total. The
 * calculated table stays in costSurvey, and getValueByName reads its values before the inherited
 * ones.
 */
package com.drametia.atom.cost.calc;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.SpecListing;

import java.util.ArrayList;
import java.util.List;

/** Full cost (全费用) of some listings or quotas: their results summed and run through the spec listing's cost table. */
public class FullCostItem extends CostItem {

	private SpecListing specListing;

	private List<CostItem> costItems = new ArrayList<CostItem>();

	private CostTab costSurvey;

	public FullCostItem(SpecListing specListing) {
		this.specListing = specListing;
	}

	public SpecListing getSpecListing() {
		return specListing;
	}

	public List<CostItem> getCostItems() {
		return costItems;
	}

	public void addCostItem(CostItem costItem) {
		// Null and items already present are ignored, so an item is never counted twice.
		if (costItem != null && !costItems.contains(costItem)) {
			costItems.add(costItem);
		}
	}

	public void removeCostItem(CostItem costItem) {
		costItems.remove(costItem);
	}

	public CostTab getCostSurvey() {
		return costSurvey;
	}

	@Override
	public void calc(IProjectParam projParam) {
		getResultValueSet().clear();
		double directTotal = 0;
		for (CostItem costItem : costItems) {
			costItem.getResultValueSet().addTo(getResultValueSet());
			directTotal += costItem.getTotal();
		}
		costSurvey = new CostTab();
		CostTab template = specListing == null ? null : specListing.getCostTabTemplate();
		if (template == null) {
			costSurvey.setTotal(directTotal);
			// Without a template the survey holds only the direct total, which is also stored
			// under "全费用合计".
			costSurvey.getResultValueSet().setValue("全费用合计", directTotal);
			setTotal(directTotal);
			setCalced(true);
			return;
		}
		try {
			// The template itself is left uncalculated; a clone failure becomes an
			// IllegalStateException.
			costSurvey = template.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		costSurvey.setOwner(null);
		costSurvey.calc(this, projParam);
		setTotal(costSurvey.getTotal());
		setCalced(true);
	}

	@Override
	public Double getValueByName(String name) {
		if (costSurvey != null) {
			Double value = costSurvey.getResultValueSet().getValue(name);
			if (value != null) {
				return value;
			}
		}
		return super.getValueByName(name);
	}
}
