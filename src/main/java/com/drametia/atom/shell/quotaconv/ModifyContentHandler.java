/*
 * Holds one MateHandler that writes a name, unit or specification edit to a material; for a name
 * edit it also renames every content of the material's project that refers to that same material
 * object.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;

/** Edits of quota contents; its material handler changes a material's properties and the contents that show them. */
public class ModifyContentHandler {

	/** Changes a property of a material: "mc" the name, "dw" the unit, "gg" the specification. */
	public static class MateHandler {

		public void doModifyMateProp(Material material, String prop, String value) {
			if (material == null || prop == null) {
				return;
			}
			if ("mc".equals(prop)) {
				material.setName(value);
			} else if ("dw".equals(prop)) {
				material.setCalcUnit(value);
			} else if ("gg".equals(prop)) {
				material.setMspec(value);
			} else {
				// An unknown property key changes nothing.
				return;
			}
			IBaseItem root = material.getRoot();
			// Only a name edit is copied to contents, and only when the material's root is a
			// Project; unit and specification edits stop here.
			if (!(root instanceof Project) || !"mc".equals(prop)) {
				return;
			}
			for (Content content : ((Project) root).getChildrenByClass(Content.class)) {
				// Compared by identity, so a content pointing to a different Material object with
				// equal data keeps its old name.
				if (content.getMaterial() == material) {
					content.setName(value);
				}
			}
		}
	}

	private MateHandler mateHandler = new MateHandler();

	public MateHandler getMateHandler() {
		return mateHandler;
	}
}
