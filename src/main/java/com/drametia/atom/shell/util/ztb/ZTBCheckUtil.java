/*
 * Checks and counts used around export: a confirm prompt when materials for which isJg holds have
 * no market price, plus counts of listings flagged isMainCtrlItem and materials flagged
 * isMainMate.
 */
package com.drametia.atom.shell.util.ztb;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.util.DialogAssistant;

/** Checks before a tender or bid file is exported, and the counts its summary shows. */
public class ZTBCheckUtil {

	public static boolean passATJGCLCheck(Project project) {
		MaterialList list = project.getMaterialList();
		// Without a material list there is nothing to check, so export is allowed.
		if (list == null) {
			return true;
		}
		StringBuilder missing = new StringBuilder();
		int count = 0;
		for (Material material : list.getChildrenByClass(Material.class)) {
			if (material.isJg() && material.getMarketPrice() == 0) {
				// At most ten materials are listed by code and name; for example, 12 such
				// materials show 10 lines and then a line with the total 12. With none, export
				// proceeds without asking; otherwise the user's answer decides.
				if (count < 10) {
					missing.append(material.getDispCode()).append(' ').append(material.getName()).append('\n');
				}
				count++;
			}
		}
		if (count == 0) {
			return true;
		}
		if (count > 10) {
			missing.append("……共").append(count).append("条\n");
		}
		return DialogAssistant.openConfirm("以下甲供材料未设置单价：\n" + missing + "是否继续导出？");
	}

	public static int getZYLisitingCnt(Project project) {
		int count = 0;
		for (Listing listing : project.getChildrenByClass(Listing.class)) {
			if (listing.isMainCtrlItem()) {
				count++;
			}
		}
		return count;
	}

	public static int getZYMatesCnt(Project project) {
		MaterialList list = project.getMaterialList();
		// A project without a material list counts 0.
		if (list == null) {
			return 0;
		}
		int count = 0;
		for (Material material : list.getChildrenByClass(Material.class)) {
			if (material.isMainMate()) {
				count++;
			}
		}
		return count;
	}
}
