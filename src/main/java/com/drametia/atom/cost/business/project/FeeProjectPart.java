/*
 * Keeps the fee settings and cost tables of a project part that is priced on its own, and builds
 * its labour price difference sum on first request. Cost tables are kept by code, and setCostTab
 * replaces a table of the same code. clone gives the copy its own table list, so editing one
 * part's tables leaves the other's alone.
 */
package com.drametia.atom.cost.business.project;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSum;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.cost.business.project.fee.IRateTable;

/**
 * A part of a project that takes its own fees (unit project, spec listing): its fee settings, its cost tables,
 * its project features (工程特征) and its labour price difference sum.
 */
public abstract class FeeProjectPart extends ProjectPart implements IFeeHolder {

	private GCTZ gctz;

	private List<CostTab> costTabList = new ArrayList<CostTab>();

	private List<RuleList> rateRules;

	private IRateTable rateTable;

	private CostTab costTabTemplate;

	private String costTabSchemeName;

	private RGPriceDiffSum rgPriceDiffSum;

	public GCTZ getGctz() {
		return gctz;
	}

	public void setGctz(GCTZ gctz) {
		this.gctz = gctz;
	}

	public List<CostTab> getCostTabList() {
		// Re-created when null, for instance after setCostTabList(null), so callers always get a
		// list to add to.
		if (costTabList == null) {
			costTabList = new ArrayList<CostTab>();
		}
		return costTabList;
	}

	public void setCostTabList(List<CostTab> costTabList) {
		this.costTabList = costTabList;
	}

	public CostTab getCostTabByCode(String code) {
		return findCostTab(getCostTabList(), code);
	}

	/** Puts the table in place of the table of the same code, or adds it at the end. */
	public void setCostTab(CostTab tab) {
		putCostTab(getCostTabList(), tab);
	}

	public List<RuleList> getRateRules() {
		return rateRules;
	}

	public void setRateRules(List<RuleList> rateRules) {
		this.rateRules = rateRules;
	}

	public RuleList getRuleList(String name) {
		// Returns null when no rules are set or the name is null. Otherwise it returns the first
		// rule list of that name.
		if (rateRules == null || name == null) {
			return null;
		}
		for (RuleList ruleList : rateRules) {
			if (name.equals(ruleList.getName())) {
				return ruleList;
			}
		}
		return null;
	}

	public IRateTable getRateTable() {
		return rateTable;
	}

	public void setRateTable(IRateTable rateTable) {
		this.rateTable = rateTable;
	}

	public CostTab getCostTabTemplate() {
		return costTabTemplate;
	}

	public void setCostTabTemplate(CostTab costTabTemplate) {
		this.costTabTemplate = costTabTemplate;
	}

	public String getCostTabSchemeName() {
		return costTabSchemeName;
	}

	public void setCostTabSchemeName(String costTabSchemeName) {
		this.costTabSchemeName = costTabSchemeName;
	}

	public RGPriceDiffSum getRGPriceDiffSum() {
		if (rgPriceDiffSum == null) {
			// Made once and owned by this part, so later calls return the same object.
			rgPriceDiffSum = new RGPriceDiffSum();
			rgPriceDiffSum.setName("人工价差汇总");
			rgPriceDiffSum.setOwner(this);
		}
		return rgPriceDiffSum;
	}

	/** A copy with copies of the cost tables; the price difference sum is made again when asked for. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		FeeProjectPart copy = (FeeProjectPart) super.clone();
		// A fresh list, so the copied tables go into a list that belongs to the copy alone.
		copy.costTabList = new ArrayList<CostTab>();
		for (CostTab tab : getCostTabList()) {
			copy.setCostTab(tab.clone());
		}
		// Cleared so the copy builds its own sum, owned by the copy, rather than keeping the
		// original's sum, whose owner is the original.
		copy.rgPriceDiffSum = null;
		return copy;
	}
}
