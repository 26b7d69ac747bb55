/*
 * Lazily created, application-wide holder of the control colour and the grid UI provider; both
 * stay null until the application sets them.
 */
package com.drametia.basic.ui.theme;

import org.eclipse.swt.graphics.Color;

import com.drametia.basic.ui.grid.intf.IGridUIService;

/** Holds the application's theme: the control colour and the grid UI provider. */
public class ThemeManager {

	private static ThemeManager instance;

	private Color controlColor;
	private IGridUIService gridUIProvider;

	public static synchronized ThemeManager getInstance() {
		// Created on the first request; the synchronized method keeps two threads from making two
		// instances.
		if (instance == null) {
			instance = new ThemeManager();
		}
		return instance;
	}

	public Color getControlColor() {
		return controlColor;
	}

	public void setControlColor(Color controlColor) {
		this.controlColor = controlColor;
	}

	public IGridUIService getGridUIProvider() {
		return gridUIProvider;
	}

	public void setGridUIProvider(IGridUIService gridUIProvider) {
		this.gridUIProvider = gridUIProvider;
	}
}
