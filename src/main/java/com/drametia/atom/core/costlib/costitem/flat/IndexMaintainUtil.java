/*
 * Turns a zero-based index into a one-based row label: 0 gives 1, and a negative index gives an
 * empty string.
 */
package com.drametia.atom.core.costlib.costitem.flat;

/** Row numbers shown for the lines of a cost table. */
public class IndexMaintainUtil {

	public static String getRowNoStr(int index) {
		return index < 0 ? "" : String.valueOf(index + 1);
	}
}
