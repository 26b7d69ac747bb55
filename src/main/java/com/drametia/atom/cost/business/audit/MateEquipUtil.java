/*
 * Filters equipment rows by the type of the material they come from.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;

/** Tells equipment rows that come from a material which is not of equipment type (SB). */
public class MateEquipUtil {

	public static boolean isNotSBTypeEquipment(Object obj) {
		if (!(obj instanceof MateEquipment)) {
			return false;
		}
		// Anything that is not a MateEquipment, or has no material, gives false; a null type
		// counts as not "SB" and gives true.
		Material material = ((MateEquipment) obj).getMaterial();
		return material != null && !"SB".equals(material.getRCJType());
	}
}
