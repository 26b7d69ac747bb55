/*
 * Static helpers that read facts from items of a project tree. Project-wide checks walk to the
 * item's root and answer false or null when that root is not a Project. Value lookups read the
 * item's result value set, try related codes in turn, and give 0 when nothing is found. Two static
 * flags hold listing-numbering preferences shared by every project in the running program.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Helpers over the items of a project tree: pricing mode, totals, values, remarks and positions. */
public class CostItemUtil {

	/**
	 * Iteration keeps this order, so getSBF prefers SBF over SBFHJ, YGSBF and JGSBF; callers of
	 * getSBFCodes cannot change the set.
	 */
	private static final Set<String> SBF_CODES = Collections
			.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList("SBF", "SBFHJ", "YGSBF", "JGSBF")));

	/**
	 * Static, so one setting applies to every project loaded at the same time.
	 */
	private static boolean autoListingCode = true;

	private static boolean autoPopSameListing = true;

	/** The project an item belongs to, or null. */
	public static Project getProject(IBaseItem item) {
		// A null item gives null here, and therefore false from isUnitCost and isQuotaPricingType.
		IBaseItem root = item == null ? null : item.getRoot();
		return root instanceof Project ? (Project) root : null;
	}

	/** Whether the item's project is priced as unit cost (单位造价). */
	public static boolean isUnitCost(IBaseItem item) {
		Project project = getProject(item);
		return project != null && project.isUnitCost();
	}

	/** Whether the item's project is priced by quotas (定额计价). */
	public static boolean isQuotaPricingType(IBaseItem item) {
		Project project = getProject(item);
		return project != null && project.isQuotaPricingType();
	}

	/** A total value of an item; a name ending in HJ falls back to the value without it. */
	public static double getTotalValue(CostItem item, String code) {
		ValueSet vs = item.getResultValueSet();
		Double value = vs.getValue(code);
		// If "ZJHJ" is missing, "ZJ" is read instead; a code without HJ has no fallback and gives
		// 0 when absent.
		if (value == null && code != null && code.endsWith("HJ")) {
			value = vs.getValue(code.substring(0, code.length() - 2));
		}
		return value == null ? 0 : value.doubleValue();
	}

	public static String getRemark(BaseItem item) {
		return item == null || item.getRemark() == null ? "" : item.getRemark();
	}

	/** The names from the project down to the item (the item itself when withSelf), joined by "/". */
	public static String getPosition(CostItem item, boolean withSelf) {
		List<String> names = new ArrayList<String>();
		// For project P, unit U and item I, withSelf gives "P/U/I" and without it "P/U"; a null
		// name leaves an empty segment, as in "P//I".
		IBaseItem cur = withSelf ? item : item.getOwner();
		while (cur != null) {
			names.add(0, cur.getName() == null ? "" : cur.getName());
			cur = cur.getOwner();
		}
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(name);
		}
		return sb.toString();
	}

	public static boolean isAutoListingCode() {
		return autoListingCode;
	}

	/** Whether new listings get their sub-code numbered automatically. */
	public static void setAutoListingCode(boolean auto) {
		autoListingCode = auto;
	}

	public static boolean isAutoPopSameListing() {
		return autoPopSameListing;
	}

	public static void setAutoPopSameListing(boolean auto) {
		autoPopSameListing = auto;
	}

	/** The codes of equipment-fee values. */
	public static Set<String> getSBFCodes() {
		return SBF_CODES;
	}

	/** The equipment fee of a cost table. */
	public static double getSBF(CostTab tab) {
		if (tab == null) {
			return 0;
		}
		// The first code that has a value wins. A table holding only JGSBF gives that value, and a
		// table with none of the codes gives 0.
		for (String code : SBF_CODES) {
			Double value = tab.getResultValueSet().getValue(code);
			if (value != null) {
				return value.doubleValue();
			}
		}
		return 0;
	}

	/** The total a bid file states for an item. */
	public static double getBidCostItemTotal(CostItem item) {
		return item.getTotal();
	}

	/** The regulatory fees (规费) a bid file states for an item. */
	public static double getBidCostItemGFTotal(CostItem item) {
		// GF is read only when GFHJ is absent; if neither is present the result is 0.
		Double value = item.getValueByName("GFHJ");
		if (value == null) {
			value = item.getValueByName("GF");
		}
		return value == null ? 0 : value.doubleValue();
	}

	/** Rounds the summed values of a summary project to the total precision. */
	public static void handlZJHZQY(Project project, ValueSet valueSet, int totalDec) {
		// Walks a copy of the names, so writing the rounded values back leaves the collection
		// being iterated untouched.
		for (String name : new ArrayList<String>(valueSet.getValues().keySet())) {
			valueSet.setValue(name, FuncMath.roundFloatTo(valueSet.getValue(name).doubleValue(), totalDec));
		}
		// The project total is rounded to the same number of decimals.
		project.setTotal(FuncMath.roundFloatTo(project.getTotal(), totalDec));
	}
}
