/*
 * Holds one named cell style as plain mutable properties; clone gives a copy whose colours can be
 * changed without touching the original.
 */
package com.drametia.basic.ui.grid.column;

import org.eclipse.swt.graphics.RGB;

/** A named cell style: background and foreground colour and font style (NORMAL, BOLD, ITALIC). */
public class ColumnStyleProperty implements Cloneable {

	private String name;
	private RGB backgroundRGB;
	private RGB foregroundRGB;
	private String fontStyle;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public RGB getBackgroundRGB() {
		return backgroundRGB;
	}

	public void setBackgroundRGB(RGB backgroundRGB) {
		this.backgroundRGB = backgroundRGB;
	}

	public RGB getForegroundRGB() {
		return foregroundRGB;
	}

	public void setForegroundRGB(RGB foregroundRGB) {
		this.foregroundRGB = foregroundRGB;
	}

	public String getFontStyle() {
		return fontStyle;
	}

	public void setFontStyle(String fontStyle) {
		this.fontStyle = fontStyle;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies the fields shallowly; the name and font style are immutable strings
		// and are shared, but the mutable RGB objects get fresh copies below.
		ColumnStyleProperty copy = (ColumnStyleProperty) super.clone();
		// A null colour stays null in the copy.
		copy.backgroundRGB = backgroundRGB == null ? null : new RGB(backgroundRGB.red, backgroundRGB.green, backgroundRGB.blue);
		copy.foregroundRGB = foregroundRGB == null ? null : new RGB(foregroundRGB.red, foregroundRGB.green, foregroundRGB.blue);
		return copy;
	}
}
