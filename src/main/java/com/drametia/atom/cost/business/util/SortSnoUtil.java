/*
 * Sorts a list in place by serial number, in the same order as ReportFilterUtil: numbers by value,
 * then text, blanks last; a null list is ignored.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Sorts items by their serial number (序号). */
public class SortSnoUtil {

	public static void sortSno(List<BaseItem> items) {
		if (items == null) {
			return;
		}
		Collections.sort(items, new Comparator<BaseItem>() {
			public int compare(BaseItem o1, BaseItem o2) {
				return ReportFilterUtil.compareSno(ReportFilterUtil.snoOf(o1), ReportFilterUtil.snoOf(o2));
			}
		});
	}
}
