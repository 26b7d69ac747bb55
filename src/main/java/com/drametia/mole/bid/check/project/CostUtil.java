/*
 * Converts between a cost item's place in a project tree and a dot-separated index path, and
 * resolves such a path back to an item. getRelativePath climbs from an item through its owners,
 * putting each node's index within its parent in front of the path. getItemByRelativePath checks
 * the path against RELATIVE_ID_PATH and then descends by child index from the project. Unit-cost
 * projects are handed to getUnitItem, which reads the unit project level differently.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class CostUtil {

	/**
	 * \d+(\.\d+)*
	 */
	private static final String RELATIVE_ID_PATH = "\\d+(\\.\\d+)*";

	/**
	 * Returns "" when the root is not a Project. Example: an item that is child 2 of a node that
	 * is child 0 of the project builds "0.2." and then loses the trailing dot, giving "0.2".
	 */
	public static String getRelativePath(CostItem item) {
		IBaseItem root = item.getRoot();
		if (root instanceof Project) {
			StringBuilder sb = new StringBuilder();
			BaseItem cur = item;
			while (cur.getOwner() != null) {
				BaseItem parent = (BaseItem) cur.getOwner();
				sb.insert(0, parent.indexOf(cur) + ".");
				cur = parent;
			}
			return sb.toString().replaceAll("\\.$", "");
		}
		return "";
	}

	/**
	 * 根据结构路径获取对应的造价对象
	 * 
	 * @param project
	 *            起始查找的工程
	 * @param relativePath
	 *            项目结构路径：0.0.1.2...
	 * @return CostItem
	 */
	public static CostItem getItemByRelativePath(Project project, String relativePath) {
		CostItem item = null;
		// The pattern rejects inputs such as "" or "0..1", so each segment passed to
		// Integer.valueOf below is made of digits only.
		if (project == null || relativePath == null || !relativePath.matches(RELATIVE_ID_PATH)) {
			return item;
		}
		String[] indexPaths = relativePath.split("\\.");
		CostItem costItem = project;
		// 单位造价工程按清单结构查找
		if (project.isUnitCost()) {
			return getUnitItem(project, indexPaths);
		}
		for (String indexStr : indexPaths) {
			int parseInt = Integer.valueOf(indexStr);
			costItem = (CostItem) costItem.getItem(parseInt);
			// The first index with no child ends the walk, so the method returns null.
			if (costItem == null) {
				break;
			}
		}
		return costItem;
	}

	/**
	 * Descends by getItem until it reaches a UnitProject. At that point the current segment is a
	 * caption index and the next segment is a child index under the unit project's first
	 * SpecListing. Example: if "0" leads to a UnitProject, the path "0.1.3" returns caption 1 of
	 * that listing's child 3, and any later segments are ignored.
	 */
	public static CostItem getUnitItem(Project project, String[] indexPaths) {
		if (CollectionUtil.isEmpty(indexPaths)) {
			return null;
		}
		CostItem costItem = project;
		for (int i = 0; i < indexPaths.length; i++) {
			int parseInt = Integer.valueOf(indexPaths[i]);
			if (costItem instanceof UnitProject) {
				UnitProject unitProject = (UnitProject) costItem;
				List<SpecListing> children = unitProject.getChildrenByClass(SpecListing.class);
				if (CollectionUtil.isEmpty(children)) {
					return null;
				}
				SpecListing specListing = children.get(0);

				int grpIndex = Integer.valueOf(indexPaths[i + 1]);

				BaseItem grpItem = specListing.getChildren().get(grpIndex);
				if (!(grpItem instanceof GrpListing || grpItem instanceof StepCost)) {
					// When the selected child is not a group or step, costItem stays on the unit
					// project. The next segment is then read as the caption index and the one
					// after it as the group index.
					continue;
				}
				List<Caption> captions = grpItem.getChildrenByClass(Caption.class);
				if (CollectionUtil.isEmpty(captions) || parseInt >= captions.size()) {
					;
				} else {
					return captions.get(parseInt);
				}

				// Returns null when there are no captions or the caption index is out of range.
				return null;
			} else {
				costItem = (CostItem) costItem.getItem(parseInt);
			}

			if (costItem == null) {
				break;
			}
		}
		return costItem;
	}

}
