/*
 * Maps material type codes to Chinese names and back through one table.
 */
package com.drametia.atom.cost.business.util;

/** The Chinese names of the material types (人材机类别). */
public class MaterialTypeUtil {

	private static final String[][] TYPES = { { "R", "人工" }, { "C", "材料" }, { "CB", "半成品" }, { "CZ", "其他材料" },
			{ "CS", "其他费用" }, { "J", "机械" }, { "Z", "主材" }, { "SB", "设备" }, { "S", "设备" } };

	public static String getTypeText(String type) {
		if (type == null) {
			return null;
		}
		for (String[] pair : TYPES) {
			// Codes match ignoring case, so "cb" gives 半成品; unknown or null codes give null.
			if (pair[0].equalsIgnoreCase(type)) {
				return pair[1];
			}
		}
		return null;
	}

	/** The type code of a Chinese type name. */
	public static String getTypeCode(String text) {
		for (String[] pair : TYPES) {
			// Names match exactly and the first row wins, so 设备 gives "SB", never "S".
			if (pair[1].equals(text)) {
				return pair[0];
			}
		}
		return null;
	}
}
