// Stands in for Nebula's org.eclipse.nebula.widgets.grid.GridColumn (not served by any registry): a column on SWT's TreeColumn.
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeColumn;

/** A column of a Grid; its cell renderer gives the text of its cells, its footer renderer paints its footer cell. */
public class GridColumn extends TreeColumn {

	/** Gives the text a cell of the column shows for the row's element. */
	public interface CellRenderer {
		String getText(Object element);
	}

	/** Paints the column's footer cell into its bounds. */
	public interface FooterRenderer {
		void paint(GC gc, Rectangle bounds);
	}

	private CellRenderer cellRenderer;
	private FooterRenderer footerRenderer;

	public GridColumn(Grid parent, int style) {
		super(parent, style);
	}

	public GridColumn(Grid parent, int style, int index) {
		super(parent, style, index);
	}

	@Override
	protected void checkSubclass() {
	}

	/**
	 * Nebula's GridColumn takes a cell renderer that paints the whole cell; this stub's renderer
	 * only returns text, which listeners on the tree draw, vertically centred, after erasing stops
	 * the tree's own foreground.
	 */
	public void setCellRenderer(CellRenderer cellRenderer) {
		if (this.cellRenderer == null) {
			Listener listener = new Listener() {
				public void handleEvent(Event event) {
					if (event.index != getParent().indexOf(GridColumn.this)) {
						return;
					}
					if (event.type == SWT.EraseItem) {
						event.detail &= ~SWT.FOREGROUND;
						return;
					}
					String text = GridColumn.this.cellRenderer.getText(event.item.getData());
					event.gc.drawText(text, event.x + 2, event.y + (event.height - event.gc.textExtent(text).y) / 2, true);
				}
			};
			getParent().addListener(SWT.EraseItem, listener);
			getParent().addListener(SWT.PaintItem, listener);
		}
		this.cellRenderer = cellRenderer;
	}

	public void setFooterRenderer(FooterRenderer footerRenderer) {
		this.footerRenderer = footerRenderer;
	}

	public FooterRenderer getFooterRenderer() {
		return footerRenderer;
	}
}
