/*
 * Contract through which the application supplies the grids' fonts, row height, named styles,
 * scheme paths and key and expand handling; ThemeManager holds the one in use.
 */
package com.drametia.basic.ui.grid.intf;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

import com.drametia.basic.ui.grid.column.ColumnStyleProperty;

/** Look and behaviour of the grids, supplied by the application (ThemeManager.setGridUIProvider). */
public interface IGridUIService {

	/**
	 * The same 236,236,236 grey as ColorUtils.COLOR_CONTROL_TEXT_UNEDITABLE, kept here as an RGB
	 * value.
	 */
	RGB UN_EDIT_BACKGROUND_COLOR = new RGB(236, 236, 236);

	Font getGridFont();

	Font getGridSelectFont();

	String getGridFontName();

	String getGridFontHeight();

	int getGridItemHeight();

	/** The style name for the row element, or null for the column's own style. */
	String getCustomStyleName(Object element, String styleName);

	boolean showToolTip();

	ColumnStyleProperty getClassStyle(String className, String styleName);

	ColumnStyleProperty getStyleByName(String styleName);

	String getDefaultGridSchemaPath();

	String getUserGridSchemaPath();

	int getScrollCount(Event event);

	void doSetGridItemExpand(Object data, boolean expand);

	void doCellKeyPress(Composite parent, CellEditor editor, KeyEvent e);

	Rectangle getWindowRect(Control control);

	/** Row background for the element; null keeps the grid's default. */
	default Color getBackground(Object element) {
		return null;
	}
}
