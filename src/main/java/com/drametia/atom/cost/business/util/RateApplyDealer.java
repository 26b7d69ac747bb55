/*
 * applyQuota and applyToTemplateCostTab both lead to apply, which walks the table's calculation
 * lines. applyLine handles sub-lines first, then takes the line's rate name from the table by line
 * code and asks findRate. It updates the line's default rate always, and its rate unless a user
 * change is to be kept.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.cost.business.project.fee.IRateTable;

/**
 * Puts fee rates into cost tables: each line's rate name (the table's rate expressions by line
 * code) is looked up in the owner's own rate table, or else in the cost quota's rate rules under
 * the owner's conditions. A rate the user changed is kept when asked to.
 */
public class RateApplyDealer {

	/**
	 * The one shared instance; the class holds no fields, so sharing it carries no state between
	 * callers.
	 */
	private static final RateApplyDealer INSTANCE = new RateApplyDealer();

	public static RateApplyDealer getRateApply() {
		return INSTANCE;
	}

	public void applyQuota(CostQuota costQuota, Quota quota, boolean remainUserRate) {
		if (quota.getCostTab() != null) {
			apply(costQuota, quota, quota.getCostTab(), quota.getQFLB(), remainUserRate);
		}
	}

	public void applyToTemplateCostTab(CostQuota costQuota, CostItem owner, CostTab template, boolean remainUserRate) {
		if (template != null) {
			// Templates have no fee category, so rate table lookups get null for it.
			apply(costQuota, owner, template, null, remainUserRate);
		}
	}

	private void apply(CostQuota costQuota, CostItem owner, CostTab tab, String category, boolean remainUserRate) {
		for (BaseItem item : tab.getChildren()) {
			if (item instanceof CalcCostItem) {
				applyLine(costQuota, owner, tab, (CalcCostItem) item, category, remainUserRate);
			}
		}
	}

	private void applyLine(CostQuota costQuota, CostItem owner, CostTab tab, CalcCostItem line, String category,
			boolean remainUserRate) {
		for (BaseItem sub : line.getChildren()) {
			// Sub-lines are handled before their parent, at any depth.
			if (sub instanceof CalcCostItem) {
				applyLine(costQuota, owner, tab, (CalcCostItem) sub, category, remainUserRate);
			}
		}
		String rateName = tab.getRateExprs().get(line.getCode());
		// Lines without a rate expression, or whose rate cannot be found, are left as they are.
		if (rateName == null || rateName.length() == 0) {
			return;
		}
		Double rate = findRate(costQuota, owner, rateName, category);
		if (rate == null) {
			return;
		}
		// A line counts as user-changed when its rate differs exactly from its default. With rate
		// 5, default 3 and a found rate of 4, the default becomes 4; the rate stays 5 with
		// remainUserRate and becomes 4 without it.
		boolean userChanged = line.getRate() != line.getDefaultRate();
		line.setDefaultRate(rate.doubleValue());
		if (!(remainUserRate && userChanged)) {
			line.setRate(rate.doubleValue());
		}
	}

	/** The rate of that name for the owner, or null when neither its rate table nor the rules give one. */
	public Double findRate(CostQuota costQuota, CostItem owner, String rateName, String category) {
		if (owner instanceof IFeeHolder) {
			IRateTable table = ((IFeeHolder) owner).getRateTable();
			String value = table == null ? null : table.getRate(rateName, category);
			// A rate in the owner's table that is blank or not a number falls through to the
			// rules.
			Double rate = parse(value);
			if (rate != null) {
				return rate;
			}
		}
		if (costQuota == null) {
			return null;
		}
		CondSet condSet = owner == null ? null : owner.getCondSet();
		// The first rule list holding a rule that matches by code or name decides, evaluated under
		// the owner's conditions. If its conclusion does not parse, null is returned without
		// trying later lists.
		for (RuleList ruleList : costQuota.getAllRateRules()) {
			Rule rule = findRule(ruleList.getItems(), rateName);
			if (rule != null) {
				return parse(rule.getConclusion(condSet));
			}
		}
		return null;
	}

	private static Rule findRule(java.util.List<Rule> rules, String code) {
		if (rules == null) {
			return null;
		}
		for (Rule rule : rules) {
			if (code.equals(rule.getCode()) || code.equals(rule.getName())) {
				return rule;
			}
		}
		return null;
	}

	private static Double parse(String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		try {
			// Surrounding spaces are ignored, and text such as "abc" gives null instead of an
			// exception.
			return Double.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
