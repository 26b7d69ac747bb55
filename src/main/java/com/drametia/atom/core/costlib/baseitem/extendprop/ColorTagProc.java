/*
 * The tag is a string under one extension key. Writing null removes it, and reading from a null
 * node or one without properties gives null.
 */
package com.drametia.atom.core.costlib.baseitem.extendprop;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

/** Reads and writes the colour tag ("r,g,b") a tree node keeps in its extension properties. */
public class ColorTagProc {

	public static final String KEY = "COLORTAG";

	public String getValue(BaseItem item) {
		if (item == null || item.getExtendProps() == null) {
			return null;
		}
		return item.getExtendProps().getString(KEY);
	}

	public void setValue(BaseItem item, String rgb) {
		item.setExtendProp(KEY, rgb);
	}
}
