/*
 * Maps the alignment codes kept as text in grid schemes to SWT style bits, so that
 * getAlignByCode(...).getStyle() turns a scheme value into a column style.
 */
package com.drametia.basic.ui.grid.column;

import org.eclipse.swt.SWT;

/** Column alignment as written in grid schemes (left, center, right) and its SWT style. */
public enum Align {
	LEFT("left", SWT.LEFT), CENTER("center", SWT.CENTER), RIGHT("right", SWT.RIGHT);

	private final String code;
	private final int style;

	private Align(String code, int style) {
		this.code = code;
		this.style = style;
	}

	public String getCode() {
		return code;
	}

	public int getStyle() {
		return style;
	}

	/** The alignment of the code (case ignored); LEFT for an unknown or empty code. */
	public static Align getAlignByCode(String code) {
		if (code != null) {
			for (Align align : values()) {
				// Trims the input, then compares it with the lower-case code and with the constant
				// name, ignoring case; " Right ", "right" and "RIGHT" all give RIGHT.
				if (align.code.equalsIgnoreCase(code.trim()) || align.name().equalsIgnoreCase(code.trim())) {
					return align;
				}
			}
		}
		return LEFT;
	}
}
