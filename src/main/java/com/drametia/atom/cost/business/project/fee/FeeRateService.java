/*
 * Sets the rate of every coded fee line in a holder's cost tables, using only static methods with
 * no shared state. For each holder it gathers the conditions of the item and its owners, the rule
 * lists from the item upward plus the cost quota's, and the nearest rate table. applyToTab then
 * takes a rate from the rate table by fee category, and otherwise from the first rule with the
 * line's code. changeFeeSetting merges new conditions, rules and a cloned template into a holder
 * before reapplying rates.
 */
package com.drametia.atom.cost.business.project.fee;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;

/**
 * Sets the fee rates of cost tables from the rate rules: each fee line takes the conclusion of the rule of
 * its code for the conditions of its holder; a rate the user changed is kept when asked.
 */
public class FeeRateService {

	/**
	 * Name of the condition whose value picks the category in a rate table lookup.
	 */
	public static final String FEE_CATEGORY = "取费类别";

	/** The conditions of an item and its owners. */
	private static CondSet allConds(CostItem item) {
		// Starts from an empty set and lets getAllCondSet fill it, so the result holds only what
		// the item and its owners contribute.
		CondSet condSet = new CondSet("", "");
		item.getAllCondSet(condSet);
		return condSet;
	}

	/** The rule lists that apply to an item: its own, then the nearest fee holder's above it, then the cost quota's. */
	private static List<RuleList> ruleListsOf(CostItem item) {
		// The order here decides which rule wins in findRule: the item's own lists first, then
		// each owner's going up, and the cost quota's last. An owner that is not a BaseItem ends
		// the walk.
		List<RuleList> result = new ArrayList<RuleList>();
		BaseItem cur = item;
		while (cur != null) {
			if (cur instanceof IFeeHolder && ((IFeeHolder) cur).getRateRules() != null) {
				result.addAll(((IFeeHolder) cur).getRateRules());
			}
			cur = cur.getOwner() instanceof BaseItem ? (BaseItem) cur.getOwner() : null;
		}
		// The cost quota's rules are reached through the root only when the root is a Project.
		// Otherwise just the tree's own lists are used.
		Object root = item.getRoot();
		if (root instanceof Project) {
			CostQuota costQuota = ((Project) root).getCostQuota();
			if (costQuota != null) {
				result.addAll(costQuota.getAllRateRules());
			}
		}
		return result;
	}

	/**
	 * Returns the first rule with the code across the lists in order, so a nearer holder's rule
	 * hides a quota rule with the same code. Returns null when no list has it.
	 */
	private static Rule findRule(List<RuleList> ruleLists, String code) {
		for (RuleList ruleList : ruleLists) {
			for (Rule rule : ruleList.getItems()) {
				if (code.equals(rule.getCode())) {
					return rule;
				}
			}
		}
		return null;
	}

	/**
	 * Walks up the same way as ruleListsOf but stops at the nearest holder that has a rate table,
	 * so an item's own table hides its owners' tables.
	 */
	private static IRateTable rateTableOf(CostItem item) {
		BaseItem cur = item;
		while (cur != null) {
			if (cur instanceof IFeeHolder && ((IFeeHolder) cur).getRateTable() != null) {
				return ((IFeeHolder) cur).getRateTable();
			}
			cur = cur.getOwner() instanceof BaseItem ? (BaseItem) cur.getOwner() : null;
		}
		return null;
	}

	/**
	 * Blank, null or unparseable text gives null, which applyToTab reads as no rate from that
	 * source. E.g. " 3.5 " gives 3.5 and "abc" gives null.
	 */
	private static Double parseRate(String rate) {
		if (rate == null || rate.trim().length() == 0) {
			return null;
		}
		try {
			return Double.valueOf(rate.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Sets the rates of the lines of one table for the conditions; returns how many lines got a rate. */
	private static int applyToTab(CostTab tab, CondSet condSet, List<RuleList> ruleLists, IRateTable rateTable,
			boolean remainUserRate) {
		int count = 0;
		// Lines without a code are skipped because both rate sources look up by code.
		for (BaseItem item : tab.getChildItemByClass(CalcCostItem.class)) {
			CalcCostItem line = (CalcCostItem) item;
			if (line.getCode() == null) {
				continue;
			}
			Double rate = null;
			if (rateTable != null) {
				rate = parseRate(rateTable.getRate(line.getCode(), condSet.getCondValue(FEE_CATEGORY)));
			}
			// The rule lists are only consulted when the rate table gives no usable rate for the
			// code and category.
			if (rate == null) {
				Rule rule = findRule(ruleLists, line.getCode());
				rate = rule == null ? null : parseRate(rule.getConclusion(condSet));
			}
			// A line that gets no rate from either source keeps its rate and its default untouched
			// and is not counted.
			if (rate == null) {
				continue;
			}
			// A line counts as changed by the user when its rate differs from its default by more
			// than 1e-9. E.g. rate 3.0 with default 2.5 is changed, so with remainUserRate it
			// keeps 3.0 while its default becomes the new rate.
			boolean userChanged = Math.abs(line.getRate() - line.getDefaultRate()) > 1e-9;
			if (!remainUserRate || !userChanged) {
				line.setRate(rate.doubleValue());
			}
			// The default is always refreshed, so a rate the user kept is measured against the new
			// default on the next pass.
			line.setDefaultRate(rate.doubleValue());
			line.setCalced(false);
			count++;
		}
		return count;
	}

	/** The cost tables of a fee holder: its own, and for a spec listing its measures' table and extra tables. */
	private static List<CostTab> tabsOf(CostItem holder) {
		// Holders other than spec listings, unit projects and projects give an empty list, so
		// applyRates changes none of their tables.
		List<CostTab> result = new ArrayList<CostTab>();
		if (holder instanceof SpecListing) {
			SpecListing spec = (SpecListing) holder;
			result.addAll(spec.getCostTabList());
			for (StepCost stepCost : spec.getChildrenByClass(StepCost.class)) {
				if (stepCost.getCostTab() != null) {
					result.add(stepCost.getCostTab());
				}
			}
			for (CostItem ext : spec.getExtendCosts()) {
				result.add((CostTab) ext);
			}
		} else if (holder instanceof UnitProject) {
			result.addAll(((UnitProject) holder).getCostTabList());
		} else if (holder instanceof Project) {
			result.addAll(((Project) holder).getCostTabList());
		}
		return result;
	}

	/** Sets the rates of the holder's tables, and of the spec listings under a unit project or project. */
	public static void applyRates(CostItem holder, boolean remainUserRate) {
		if (holder == null) {
			return;
		}
		// A unit project or project also refreshes every spec listing that getChildrenByClass
		// finds. Each listing is resolved with its own conditions, rules and rate table, since
		// those can differ from its owner's.
		List<CostItem> holders = new ArrayList<CostItem>();
		holders.add(holder);
		if (holder instanceof UnitProject || holder instanceof Project) {
			holders.addAll(holder.getChildrenByClass(SpecListing.class));
		}
		for (CostItem item : holders) {
			CondSet condSet = allConds(item);
			List<RuleList> ruleLists = ruleListsOf(item);
			IRateTable rateTable = rateTableOf(item);
			for (CostTab tab : tabsOf(item)) {
				applyToTab(tab, condSet, ruleLists, rateTable, remainUserRate);
			}
			// Clearing calced after the tables are done marks the holder for recalculation with
			// the new rates.
			item.setCalced(false);
		}
	}

	/** Sets the rates of the cost tables of every quota under the item. */
	public static void applyRateForQuota(CostItem item, boolean remainUserRate) {
		// Each quota is resolved on its own, so quotas under different owners pick up their
		// nearest rules and rate table. Quotas without a table are skipped.
		for (Quota quota : item.getChildrenByClass(Quota.class)) {
			CostTab tab = quota.getCostTab();
			if (tab == null) {
				continue;
			}
			applyToTab(tab, allConds(quota), ruleListsOf(quota), rateTableOf(quota), remainUserRate);
			quota.setCalced(false);
		}
	}

	/**
	 * Gives a fee holder new settings: its conditions, its rate rules (when given), the cost table template
	 * and the scheme the template comes from; the template's copy replaces the holder's table of its code.
	 */
	public static <E extends CostItem & IFeeHolder> void changeFeeSetting(E holder, CondSet condSet,
			List<RuleList> rateRules, CostTab costTabTemplate, boolean remainUserRate, String costTabSchemeName) {
		// Conditions are merged by name. Existing ones get the new value and keep their default,
		// missing ones are added with their value and default, and ones the holder has that the
		// new set lacks stay as they are.
		if (condSet != null) {
			CondSet own = holder.getCondSet();
			// A holder without conditions first gets a new set with the incoming set's code and
			// name.
			if (own == null) {
				own = new CondSet(condSet.getCode(), condSet.getName());
				holder.setCondSet(own);
			}
			for (int i = 0; i < condSet.size(); i++) {
				String name = condSet.getCond(i).getName();
				if (own.getCond(name) == null) {
					own.addCond(name, condSet.getCond(i).getValue(), condSet.getCond(i).getDefValue());
				} else {
					own.setCondValue(name, condSet.getCond(i).getValue());
				}
			}
		}
		// A null rateRules keeps the holder's current rules, while the scheme name is always
		// overwritten, even with null.
		if (rateRules != null) {
			holder.setRateRules(rateRules);
		}
		holder.setCostTabSchemeName(costTabSchemeName);
		if (costTabTemplate != null) {
			holder.setCostTabTemplate(costTabTemplate);
			CostTab copy;
			// The holder gets a clone rather than the stored template object.
			try {
				copy = costTabTemplate.clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
			// Only spec listings and unit projects receive the copy. Other holders just store the
			// template.
			if (holder instanceof SpecListing) {
				((SpecListing) holder).setCostTab(copy);
			} else if (holder instanceof UnitProject) {
				((UnitProject) holder).setCostTab(copy);
			}
		}
		// Rates are applied last so that they use the merged conditions, the new rules and the new
		// table.
		applyRates(holder, remainUserRate);
	}

	/** Takes the spec listings of a unit project back to the unit's settings: no own conditions, rules or rate tables. */
	public static void resetAllSpecListingSetting(UnitProject unitProject) {
		// Clearing these makes ruleListsOf and rateTableOf fall through to the unit project above.
		// No rates are applied here.
		for (SpecListing spec : unitProject.getChildrenByClass(SpecListing.class)) {
			spec.setCondSet(null);
			spec.setRateRules(null);
			spec.setRateTable(null);
			spec.setCalced(false);
		}
	}

	/** Sets the quota rates of a unit project from its settings; returns a message saying how many quotas. */
	public static String setQuotaTemplate(UnitProject unitProject) {
		// remainUserRate is false, so quota rates changed by the user are overwritten. The count
		// in the message is every Quota that getChildrenByClass finds under the unit.
		applyRateForQuota(unitProject, false);
		int count = unitProject.getChildrenByClass(Quota.class).size();
		return String.format("单位工程【%s】已按取费设置更新%d条定额的费率。", unitProject.getName(), Integer.valueOf(count));
	}
}
