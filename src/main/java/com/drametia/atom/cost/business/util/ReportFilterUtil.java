/*
 * Decides whether an item is printed, from two static switches shared by every caller until they
 * are set again, and orders report items by serial number. isAddItem applies the unticked filter
 * first, then the zero filter with a test for each item type. compareSno and snoOf are also used
 * by SortSnoUtil.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.equipment.EquipModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Which items a report prints under the current print conditions, and in what order. */
public class ReportFilterUtil {

	/**
	 * Values smaller in magnitude than this count as zero.
	 */
	private static final double MIN_VALUE = 1e-7;

	private static boolean filterZeroItem;

	private static boolean filterUnselected;

	public static boolean isFilterZeroItem() {
		return filterZeroItem;
	}

	/** Leave out items whose quantity and total are both zero. */
	public static void setFilterZeroItem(boolean filter) {
		filterZeroItem = filter;
	}

	public static boolean isFilterUnselected() {
		return filterUnselected;
	}

	/** Leave out items the user has not ticked. */
	public static void setFilterUnselected(boolean filter) {
		filterUnselected = filter;
	}

	private static boolean isZero(double value) {
		return Math.abs(value) < MIN_VALUE;
	}

	/**
	 * Null is never printed; items that are not cost items always are, whatever the switches.
	 */
	public static boolean isAddItem(BaseItem item) {
		if (item == null) {
			return false;
		}
		if (!(item instanceof CostItem)) {
			return true;
		}
		CostItem costItem = (CostItem) item;
		if (filterUnselected && !costItem.isSelected()) {
			return false;
		}
		if (!filterZeroItem) {
			return true;
		}
		if (item instanceof Material) {
			Material material = (Material) item;
			// Materials use their quantity for id 0 and their market price, and stay when either
			// is nonzero. A material priced 0 with quantity 3 is still printed.
			return !isZero(material.getAllQty(0)) || !isZero(material.getMarketPrice());
		}
		if (item instanceof Listing) {
			return !isZero(((Listing) item).getQty()) || !isZero(costItem.getTotal());
		}
		if (item instanceof Quota) {
			return !isZero(((Quota) item).getQty()) || !isZero(costItem.getTotal());
		}
		// Other cost items stay only with a nonzero total.
		return !isZero(costItem.getTotal());
	}

	public static boolean isMaterialAuditPriceNotZero(Material material) {
		MaterialAudit audit = material.getMaterialAudit();
		return audit != null && !isZero(audit.getAuditPrice());
	}

	public static boolean isEquipPriceNotZero(EquipModel model) {
		return model != null && !isZero(model.getPrice());
	}

	public static boolean isAuditEquipQtyNotZero(EquipModel model) {
		return model != null && !isZero(model.getAuditAllQty());
	}

	/** Sorts by serial number (numbers in numeric order), items without one last in their order. */
	public static void sortItems(List<BaseItem> items) {
		if (items == null) {
			return;
		}
		// Collections.sort is stable, so items that compare equal, such as those without a serial
		// number, keep their order.
		Collections.sort(items, new Comparator<BaseItem>() {
			public int compare(BaseItem o1, BaseItem o2) {
				return compareSno(snoOf(o1), snoOf(o2));
			}
		});
	}

	static String snoOf(BaseItem item) {
		return item instanceof CalcCostItem ? ((CalcCostItem) item).getSno() : null;
	}

	static int compareSno(String s1, String s2) {
		boolean e1 = s1 == null || s1.trim().length() == 0;
		boolean e2 = s2 == null || s2.trim().length() == 0;
		// Blank or missing serial numbers go last.
		if (e1 || e2) {
			return e1 == e2 ? 0 : (e1 ? 1 : -1);
		}
		Double d1 = parseSno(s1);
		Double d2 = parseSno(s2);
		if (d1 != null && d2 != null) {
			// Numbers compare by value, so "2" comes before "10". A number goes before text such
			// as "A", and two texts compare as strings.
			return Double.compare(d1, d2);
		}
		if (d1 != null || d2 != null) {
			return d1 != null ? -1 : 1;
		}
		return s1.compareTo(s2);
	}

	private static Double parseSno(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
