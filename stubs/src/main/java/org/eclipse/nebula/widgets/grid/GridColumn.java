// Stands in for Nebula's org.eclipse.nebula.widgets.grid.GridColumn (not served by any registry): a column on SWT's TreeColumn.
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.widgets.TreeColumn;

/** A column of a Grid; keeps the cell and footer renderers the caller hands it. */
public class GridColumn extends TreeColumn {

	private Object cellRenderer;
	private Object footerRenderer;

	public GridColumn(Grid parent, int style) {
		super(parent, style);
	}

	public GridColumn(Grid parent, int style, int index) {
		super(parent, style, index);
	}

	@Override
	protected void checkSubclass() {
	}

	public void setCellRenderer(Object cellRenderer) {
		this.cellRenderer = cellRenderer;
	}

	public Object getCellRenderer() {
		return cellRenderer;
	}

	public void setFooterRenderer(Object footerRenderer) {
		this.footerRenderer = footerRenderer;
	}

	public Object getFooterRenderer() {
		return footerRenderer;
	}
}
