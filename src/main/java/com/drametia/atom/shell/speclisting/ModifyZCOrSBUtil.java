/*
 * Exposes a shared ISyncQuotaNameProc whose callback renames a quota's matching material contents.
 * For each Content whose material has the given type and a different name, the project's material
 * list is searched for a material with the same code and the quota's name. If none exists, the
 * current material is cloned under a new sub-code and added to the list. The content is then
 * linked to that material. Nothing happens unless the quota has a name and its root is a Project.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ISyncQuotaNameProc;

/**
 * Main material (主材) and equipment (设备) contents of a quota that stands for one material take
 * the quota's name: the content is linked to the project material of its code with that name,
 * made as a copy under a new sub-code when the project has none.
 */
public class ModifyZCOrSBUtil {

	/**
	 * A single instance with no state, shared by every caller.
	 */
	private static final ISyncQuotaNameProc SYNC_PROC = new ISyncQuotaNameProc() {
		public void useQuotaNameToContent(Quota quota, String origName, String rcjType) {
			syncName(quota, origName, rcjType);
		}
	};

	public static ISyncQuotaNameProc getSyncProc() {
		return SYNC_PROC;
	}

	static void syncName(Quota quota, String origName, String rcjType) {
		String name = quota.getName();
		IBaseItem root = quota.getRoot();
		if (name == null || name.length() == 0 || !(root instanceof Project)) {
			return;
		}
		MaterialList list = ((Project) root).getMaterialList();
		for (BaseItem child : quota.getChildren()) {
			if (!(child instanceof Content)) {
				continue;
			}
			Content content = (Content) child;
			Material material = content.getMaterial();
			// Contents that already carry the quota's name are skipped, so a second call changes
			// nothing.
			if (material == null || !matchType(material.getRCJType(), rcjType) || name.equals(material.getName())) {
				continue;
			}
			// When an original name is given, only materials still carrying it are renamed; a null
			// or empty one renames every material of the type.
			if (origName != null && origName.length() > 0 && !origName.equals(material.getName())) {
				continue;
			}
			// The lookup matches on code and the quota's name, with null as the middle argument; a
			// null list leaves nothing to search.
			Material named = list == null ? null : list.getMaterial(material.getCode(), null, name);
			if (named == null) {
				named = copyNamed(list, material, name);
			}
			// named is null when there is no list or the clone fails; the content then keeps its
			// material.
			if (named != null) {
				content.linkMaterial(named);
			}
		}
	}

	/**
	 * "Z" accepts "Z" and "CZ"; any other type must match exactly, and a null rcjType matches
	 * nothing.
	 */
	private static boolean matchType(String type, String rcjType) {
		if ("Z".equals(rcjType)) {
			return "Z".equals(type) || "CZ".equals(type);
		}
		return rcjType != null && rcjType.equals(type);
	}

	private static Material copyNamed(MaterialList list, Material material, String name) {
		if (list == null) {
			return null;
		}
		try {
			Material copy = (Material) material.clone();
			copy.setName(name);
			// The list generates a new sub-code for this code, which tells the copy apart from the
			// original that shares its code.
			copy.setSubCode(list.genSubCode(material.getCode()));
			// The copy starts with no audit value rather than the original's.
			copy.setAudit(null);
			list.addMate(copy);
			return copy;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
