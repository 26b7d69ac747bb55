// Stands in for Nebula's org.eclipse.nebula.jface.gridviewer.GridViewerColumn (not served by any registry): a JFace ViewerColumn over a GridColumn.
package org.eclipse.nebula.jface.gridviewer;

import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.nebula.widgets.grid.GridColumn;

/** Viewer column of a GridTreeViewer. */
public class GridViewerColumn extends ViewerColumn {

	private final GridColumn column;

	public GridViewerColumn(GridTreeViewer viewer, int style) {
		this(viewer, new GridColumn(viewer.getGrid(), style));
	}

	public GridViewerColumn(GridTreeViewer viewer, GridColumn column) {
		super(viewer, column);
		this.column = column;
	}

	public GridColumn getColumn() {
		return column;
	}
}
