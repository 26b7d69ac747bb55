/*
 * Supplies the text, colours and font of one column's cells. Text comes from findDataViewer
 * reading the field, then formatValue. Colours and fonts ask the theme's grid UI provider, which
 * may override the style name per row and resolves a style name plus the row's class name to a
 * ColumnStyleProperty. Colours built from RGB values are cached in a static map shared by all
 * columns.
 */
package com.drametia.basic.ui.grid;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;

import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.theme.ThemeManager;

/** Label provider of a grid column: the text comes from the row's data viewer, colours from the column style. */
public class DefaultColumnLabelProvider extends GridColumnLabelProvider {

	/**
	 * Keyed by RGB value, so equal colours from different styles share one Color; entries stay for
	 * the life of the class.
	 */
	private static final Map<RGB, Color> COLORS = new HashMap<RGB, Color>();

	protected String fieldName;
	/**
	 * The same map instance the generator holds, so viewers registered later are seen here.
	 */
	protected Map<Class<?>, AbstractDataViewer> dataViewers;
	private String styleName;

	public DefaultColumnLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers) {
		this.fieldName = fieldName;
		this.dataViewers = dataViewers;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	/** The style of the cell: the provider's style for the row, else the column's own. */
	public String getStyleName(Object element) {
		IGridUIService provider = ThemeManager.getInstance().getGridUIProvider();
		if (provider != null) {
			String custom = provider.getCustomStyleName(element, styleName);
			if (custom != null) {
				return custom;
			}
		}
		return styleName;
	}

	@Override
	public String getText(Object element) {
		return formatValue(getCellValue(element));
	}

	/** The raw value of the column's field in the row, read through the row's data viewer. */
	public Object getCellValue(Object element) {
		AbstractDataViewer viewer = ColumnGenerator.findDataViewer(dataViewers, element);
		return viewer.getFieldValue(element, fieldName);
	}

	/** Text of a cell value: "" for null, √ for true, plain decimals for numbers. */
	public static String formatValue(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? "√" : "";
		}
		// Float and Double go through their own toString, so Float 0.1f prints "0.1", not its
		// widened double digits. Examples: 2.50 gives "2.5", and 1.0E10 gives "10000000000".
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			// BigDecimal cannot parse NaN or Infinity, so those print as "NaN", "Infinity" or
			// "-Infinity".
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				return String.valueOf(d);
			}
			return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
		}
		// Integers, BigDecimals and other objects use their own toString.
		return String.valueOf(value);
	}

	private ColumnStyleProperty getStyle(Object element) {
		IGridUIService provider = ThemeManager.getInstance().getGridUIProvider();
		String style = getStyleName(element);
		if (provider == null || style == null) {
			return null;
		}
		// A null row passes an empty class name to the provider.
		return provider.getClassStyle(element == null ? "" : element.getClass().getName(), style);
	}

	protected static Color getColor(RGB rgb) {
		// Synchronized because the map is static and shared by every column and viewer.
		synchronized (COLORS) {
			Color color = COLORS.get(rgb);
			if (color == null) {
				color = new Color(rgb);
				COLORS.put(rgb, color);
			}
			return color;
		}
	}

	@Override
	public Color getBackground(Object element) {
		// The provider's per-row background takes precedence over the column style's background.
		IGridUIService provider = ThemeManager.getInstance().getGridUIProvider();
		if (provider != null) {
			Color color = provider.getBackground(element);
			if (color != null) {
				return color;
			}
		}
		ColumnStyleProperty style = getStyle(element);
		// No style, or a style without a background RGB, returns null so the grid's default is
		// used.
		return style == null || style.getBackgroundRGB() == null ? null : getColor(style.getBackgroundRGB());
	}

	@Override
	public Color getForeground(Object element) {
		ColumnStyleProperty style = getStyle(element);
		return style == null || style.getForegroundRGB() == null ? null : getColor(style.getForegroundRGB());
	}

	@Override
	public Font getFont(Object element) {
		IGridUIService provider = ThemeManager.getInstance().getGridUIProvider();
		if (provider == null) {
			return null;
		}
		ColumnStyleProperty style = getStyle(element);
		// A BOLD font style in any case uses the provider's select font; anything else, or no
		// style, uses the normal grid font.
		if (style != null && "BOLD".equalsIgnoreCase(style.getFontStyle())) {
			return provider.getGridSelectFont();
		}
		return provider.getGridFont();
	}
}
