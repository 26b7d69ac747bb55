/*
 * Gives quotas, spec listings and step costs a cost table copied from the templates of a
 * CostQuota. findTemplate picks the template for a type. Each assemble overload clones that
 * template onto the item, then hands the item to the rate-apply dealer so the copy receives the
 * quota's rates. Because the table is cloned, edits to an item's table leave the shared template
 * unchanged.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.CostTabScheme;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;

import java.util.List;

/** Gives items their own copy of the cost table their cost quota's scheme assigns to their kind, with its rates applied. */
public class CostTabAssembler {

	public static final String QUOTA_TYPE = "Quota";

	public static final String COMPONENT_QUOTA_TYPE = "ComponentQuota";

	public static final String SPEC_LISTING_TYPE = "SpecListing";

	public static final String STEP_COST_TYPE = "StepCost";

	public static final String QT_TYPE = "QT";

	public static final String GF_TYPE = "GF";

	/**
	 * The QT and GF tables are set before the summary table of the SpecListing type.
	 */
	private static final String[] SPEC_LISTING_TYPES = { QT_TYPE, GF_TYPE, SPEC_LISTING_TYPE };

	public static CostTab cloneCostTab(CostTab costTab) {
		if (costTab == null) {
			return null;
		}
		try {
			// CloneNotSupportedException is wrapped in an unchecked IllegalStateException, so
			// callers need no catch.
			return costTab.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The table of a kind the named scheme assigns (the first table of the kind without a scheme entry). */
	public static CostTab findTemplate(CostQuota costQuota, String type, String schemeName) {
		if (costQuota == null) {
			return null;
		}
		// Several schemes may share a name, and each is tried until one maps the type to an
		// existing table. If none does, or no name is given, the first table of the type is used;
		// if the quota has no such table, the result is null.
		if (schemeName != null) {
			for (CostTabScheme scheme : costQuota.getCostTabSchemes()) {
				if (schemeName.equals(scheme.getName())) {
					CostTab tab = costQuota.getCostTabByName(type, scheme.getScheme().get(type));
					if (tab != null) {
						return tab;
					}
				}
			}
		}
		List<CostTab> tabs = costQuota.getCostTabs(type);
		return tabs.isEmpty() ? null : tabs.get(0);
	}

	/** A quota's cost table; without a scheme name the scheme of its specialty applies. */
	public static void assemble(Quota quota, CostQuota costQuota, String schemeName) {
		String scheme = schemeName;
		// The scheme name recorded on the enclosing SpecListing is used here. A quota outside a
		// spec listing falls back to the first table of its type.
		if (scheme == null) {
			IBaseItem spec = quota.getOwnerByClass(SpecListing.class);
			if (spec instanceof SpecListing) {
				scheme = ((SpecListing) spec).getCostTabSchemeName();
			}
		}
		// A ComponentQuota takes its own template type; every other quota uses the Quota type.
		String type = quota instanceof ComponentQuota ? COMPONENT_QUOTA_TYPE : QUOTA_TYPE;
		CostTab template = findTemplate(costQuota, type, scheme);
		// Without a template, the quota keeps its current table and no rates are applied.
		if (template == null) {
			return;
		}
		quota.setCostTab(cloneCostTab(template));
		RateApplyDealer.getRateApply().applyQuota(costQuota, quota, false);
	}

	/** A spec listing's tables: 其他项目费 (QT) and 规费 (GF), then the summary (SpecListing type, 造价汇总) over them. */
	public static void assemble(SpecListing specListing, CostQuota costQuota, String schemeName) {
		for (String type : SPEC_LISTING_TYPES) {
			CostTab template = findTemplate(costQuota, type, schemeName);
			if (template == null) {
				continue;
			}
			CostTab tab = cloneCostTab(template);
			specListing.setCostTab(tab);
			// A null name leaves the listing's recorded scheme unchanged, so quotas assembled
			// later without a name keep using it.
			if (schemeName != null) {
				specListing.setCostTabSchemeName(schemeName);
			}
			RateApplyDealer.getRateApply().applyToTemplateCostTab(costQuota, specListing, tab, false);
		}
	}

	public static void assemble(StepCost stepCost, CostQuota costQuota, String schemeName) {
		CostTab template = findTemplate(costQuota, STEP_COST_TYPE, schemeName);
		// Without a template, the step cost is left unchanged.
		if (template == null) {
			return;
		}
		CostTab tab = cloneCostTab(template);
		stepCost.setCostTab(tab);
		RateApplyDealer.getRateApply().applyToTemplateCostTab(costQuota, stepCost, tab, false);
	}
}
