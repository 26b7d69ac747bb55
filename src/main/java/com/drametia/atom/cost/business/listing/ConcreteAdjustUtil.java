/*
 * Rewrites concrete type codes across a project's material list.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.cost.business.project.Project;

/** Brings concrete type codes of older files up to date (PC is now P12). */
public class ConcreteAdjustUtil {

	public static void updateCtype(Project project) {
		MaterialList list = project.getMaterialList();
		if (list == null) {
			return;
		}
		for (Material material : list.getChildrenByClass(Material.class)) {
			String ctype = material.getCType();
			if (ctype != null && ctype.contains("PC")) {
				// Every occurrence is replaced, so "X-PC-1" becomes "X-P12-1"; a second run finds
				// no "PC" and changes nothing.
				material.setCType(ctype.replaceAll("PC", "P12"));
			}
		}
	}
}
