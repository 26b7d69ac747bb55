/*
 * Holds one program-wide display type behind a lazily created, synchronized singleton; setting
 * null restores CODE, so getType never returns null.
 */
package com.drametia.atom.core.util;

import com.drametia.atom.core.util.ExpressionFormat.FormatType;

/** The way base expressions are shown, chosen once for the whole program (codes by default). */
public class ExprFormatTypeCtrl {

	private static ExprFormatTypeCtrl instance;

	private FormatType type = FormatType.CODE;

	public static synchronized ExprFormatTypeCtrl getInstance() {
		if (instance == null) {
			instance = new ExprFormatTypeCtrl();
		}
		return instance;
	}

	public FormatType getType() {
		return type;
	}

	public void setType(FormatType type) {
		this.type = type == null ? FormatType.CODE : type;
	}
}
