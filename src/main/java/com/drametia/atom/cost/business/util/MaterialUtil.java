/*
 * Tells whether a material counts as a user-made supplement of the system library.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MateSource;

/** Material helpers. */
public class MaterialUtil {

	/** A material of the system library that the user made into a custom (supplementary) one. */
	public static boolean isSysCustomMate(Material material) {
		if (material == null) {
			return false;
		}
		if (material.getMateSrc() == MateSource.CustomMate) {
			return true;
		}
		// The material code is preferred, and the general code is used when it is null. Outside
		// the system source, a code starting with B in either case, such as "b0012", counts as
		// custom.
		String code = material.getMateCode() != null ? material.getMateCode() : material.getCode();
		return material.getMateSrc() != MateSource.SYSMate && code != null && code.toUpperCase().startsWith("B");
	}
}
