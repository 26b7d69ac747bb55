/*
 * Sorts a material list in place by the project's material-list sort keys. The keys are copied and
 * ordered by their number, then each pair of materials is compared key by key until one differs. A
 * key whose type is DESC reverses that result. Key text picks the value that valueOf compares;
 * unknown text yields null for both sides and so never decides.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.materialgroup.SortInfo;
import com.drametia.atom.cost.business.project.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Sorts materials by the sort keys of the project's material list (column text, 升/降, in key order). */
public class MaterialComparatorUtil {

	public static final String DESC = "降";

	public static void sortMaterialBySortInfo(List<Material> materials, Project project, final long id) {
		// project must be non-null; null materials, no material list or no keys leave the list
		// untouched.
		if (materials == null || project.getMaterialList() == null) {
			return;
		}
		// Copying means sorting the keys leaves the order of the project's own list alone.
		final List<SortInfo> keys = new ArrayList<SortInfo>();
		if (project.getMaterialList().getSortInfoList() != null) {
			keys.addAll(project.getMaterialList().getSortInfoList());
		}
		if (keys.isEmpty()) {
			return;
		}
		Collections.sort(keys, new Comparator<SortInfo>() {
			public int compare(SortInfo o1, SortInfo o2) {
				return o1.getNo() - o2.getNo();
			}
		});
		Collections.sort(materials, new Comparator<Material>() {
			public int compare(Material m1, Material m2) {
				for (SortInfo key : keys) {
					int result = compareBy(key.getText(), m1, m2, id);
					if (result != 0) {
						// Keys No 1 "单价" 降 and No 2 "名称" 升 put the dearest material first, with
						// ties by name ascending.
						return DESC.equals(key.getSortType()) ? -result : result;
					}
				}
				return 0;
			}
		});
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	static int compareBy(String text, Material m1, Material m2, long id) {
		Comparable v1 = valueOf(text, m1, id);
		Comparable v2 = valueOf(text, m2, id);
		if (v1 == null || v2 == null) {
			// A null value sorts before a non-null one when ascending, and after it under 降.
			return v1 == v2 ? 0 : (v1 == null ? -1 : 1);
		}
		return v1.compareTo(v2);
	}

	@SuppressWarnings("rawtypes")
	private static Comparable valueOf(String text, Material m, long id) {
		if ("编码".equals(text)) {
			return m.getDispCode();
		} else if ("名称".equals(text)) {
			return m.getName();
		} else if ("规格".equals(text) || "规格型号".equals(text)) {
			return m.getMspec();
		} else if ("单位".equals(text)) {
			return m.getCalcUnit();
		} else if ("类别".equals(text)) {
			return m.getRCJType();
		} else if ("单价".equals(text) || "市场价".equals(text)) {
			return Double.valueOf(m.getMarketPrice());
		} else if ("数量".equals(text)) {
			// Quantities use the id passed to sortMaterialBySortInfo; 合价 is market price times
			// that quantity.
			return Double.valueOf(m.getAllQty(id));
		} else if ("合价".equals(text)) {
			return Double.valueOf(m.getMarketPrice() * m.getAllQty(id));
		}
		return null;
	}
}
