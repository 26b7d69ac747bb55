/*
 * Paints a grid column's footer cell. paint asks the provider for the text and the alignment,
 * measures the text with the graphics context, and draws it vertically centred with a transparent
 * background. The colour is set on the context only when resetForecolor is on. It goes through the
 * overridable setCustomizeForeground, which resolves the stored system colour id on the current or
 * default display. A null provider gives empty text and left alignment.
 */
package com.drametia.basic.ui.grid;

import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

import com.drametia.basic.ui.grid.intf.IColumnFooterProvider;

/** Draws a column's footer cell: the provider's text, aligned as it says, in the footer colour. */
public class ColumnFooterRender implements GridColumn.FooterRenderer {

	private final IColumnFooterProvider provider;
	/**
	 * Off by default, so paint leaves the context's foreground colour as it is.
	 */
	private boolean resetForecolor;
	private int foreColor = SWT.COLOR_BLACK;

	public ColumnFooterRender(IColumnFooterProvider provider) {
		this.provider = provider;
	}

	public IColumnFooterProvider getProvider() {
		return provider;
	}

	/** Whether the footer text uses its own colour instead of the grid's. */
	public void setResetForecolor(boolean resetForecolor) {
		this.resetForecolor = resetForecolor;
	}

	public boolean isResetForecolor() {
		return resetForecolor;
	}

	/** The footer colour as an SWT system colour id (SWT.COLOR_RED ...). */
	public void setForeColor(int foreColor) {
		this.foreColor = foreColor;
	}

	public int getForeColor() {
		return foreColor;
	}

	public Display getDisplay() {
		Display display = Display.getCurrent();
		// Display.getCurrent is null off the UI thread, so the default display is used there.
		return display != null ? display : Display.getDefault();
	}

	/** Sets the text colour of the footer; subclasses may pick another. */
	public void setCustomizeForeground(GC gc) {
		gc.setForeground(getDisplay().getSystemColor(foreColor));
	}

	/** The footer text, empty when the provider gives none. */
	public String getText() {
		String text = provider == null ? null : provider.getColumnFooterText();
		return text == null ? "" : text;
	}

	/** Paints the footer text into the bounds. */
	public void paint(GC gc, Rectangle bounds) {
		if (resetForecolor) {
			setCustomizeForeground(gc);
		}
		String text = getText();
		Point extent = gc.textExtent(text);
		int alignment = provider == null ? SWT.LEFT : provider.getFooterAlignment();
		// Left alignment, and any code other than RIGHT or CENTER, keeps a 3-pixel inset from the
		// left edge.
		int x = bounds.x + 3;
		if (alignment == SWT.RIGHT) {
			// Example: bounds x=10 and width 100 with text 40 wide give x = 10 + 100 - 40 - 3 =
			// 67, keeping the same 3-pixel inset on the right.
			x = bounds.x + bounds.width - extent.x - 3;
		} else if (alignment == SWT.CENTER) {
			// Example: bounds x=10 and width 100 with text 40 wide give x = 10 + 30 = 40; text
			// wider than the bounds gives a negative offset.
			x = bounds.x + (bounds.width - extent.x) / 2;
		}
		int y = bounds.y + (bounds.height - extent.y) / 2;
		// The final true draws transparently, so the footer's own background shows behind the
		// text.
		gc.drawText(text, x, y, true);
	}
}
