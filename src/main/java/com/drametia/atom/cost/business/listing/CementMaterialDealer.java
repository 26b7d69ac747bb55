/*
 * Decides from a material's name and type whether it counts as cement, and keeps its flag in step
 * with that.
 */
package com.drametia.atom.cost.business.listing;

/** Marks cement materials (水泥) with the flag SNYL, so their use can be summed. */
public class CementMaterialDealer {

	public static final String CEMENT_FLAG = "SNYL";

	public static boolean isCementMaterial(String name, String rcjType) {
		// Example: a name containing 水泥 with no type, or with a type starting with C, qualifies;
		// the same name with a type starting with Z does not.
		return name != null && name.contains("水泥") && (rcjType == null || rcjType.startsWith("C"));
	}

	public static void updateCementMateFlag(Material material) {
		if (isCementMaterial(material.getName(), material.getRCJType())) {
			material.directAddMateFlag(CEMENT_FLAG);
		} else {
			material.removeMateFlag(CEMENT_FLAG);
		}
	}
}
