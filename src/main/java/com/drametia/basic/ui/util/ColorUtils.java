/*
 * Holds fixed colours and applies ThemeManager's control colour to composites and the application
 * shell; when no theme colour is set, nothing changes.
 */
package com.drametia.basic.ui.util;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import com.drametia.basic.ui.theme.ThemeManager;

/** Shared colours and the theme background helpers. */
public class ColorUtils {

	public static final Color COLOR_BLUE = new Color(0, 0, 255);
	public static final Color COLOR_RED = new Color(255, 0, 0);
	/** Background of cells and fields that cannot be edited. */
	public static final Color COLOR_CONTROL_TEXT_UNEDITABLE = new Color(236, 236, 236);
	/** Background of container-like fields (read-only paths and the like). */
	public static final Color COLOR_CONTROL_CONTAINER = new Color(240, 240, 240);

	/** Parses "r,g,b" into three ints in 0..255, or null when the text is no such colour. */
	public static int[] toColorArray(String rgb) {
		if (rgb == null || rgb.trim().length() == 0) {
			return null;
		}
		// Example: " 12, 34 ,56 " gives {12, 34, 56}, while "12,34" and "12,34,300" give null, as
		// does any part that is not an integer.
		String[] parts = rgb.trim().split(",");
		if (parts.length != 3) {
			return null;
		}
		int[] value = new int[3];
		try {
			for (int i = 0; i < 3; i++) {
				value[i] = Integer.parseInt(parts[i].trim());
				if (value[i] < 0 || value[i] > 255) {
					return null;
				}
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return value;
	}

	/** Gives the composite and its children the theme's control colour. */
	public static void setControlBackground(Composite composite) {
		Color color = ThemeManager.getInstance().getControlColor();
		if (color == null || composite == null || composite.isDisposed()) {
			return;
		}
		composite.setBackground(color);
		// INHERIT_DEFAULT lets child controls that have no background of their own draw with this
		// colour.
		composite.setBackgroundMode(org.eclipse.swt.SWT.INHERIT_DEFAULT);
		// Recurses into nested composites so each one sets its own background and mode; plain
		// controls are left to inherit.
		for (Control child : composite.getChildren()) {
			if (child instanceof Composite) {
				setControlBackground((Composite) child);
			}
		}
	}

	/** Gives the workbench window the theme's control colour. */
	public static void setWorkbenchWindowBackground() {
		Shell shell = ShellUtils.getAppShell();
		Color color = ThemeManager.getInstance().getControlColor();
		if (shell == null || color == null) {
			return;
		}
		shell.setBackground(color);
		// Only the shell is set; its children inherit the colour through INHERIT_DEFAULT.
		shell.setBackgroundMode(org.eclipse.swt.SWT.INHERIT_DEFAULT);
	}
}
