// Stands in for Nebula's org.eclipse.nebula.jface.gridviewer.GridColumnLabelProvider (not served by any registry).
package org.eclipse.nebula.jface.gridviewer;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/** Column label provider for GridViewerColumns. */
public class GridColumnLabelProvider extends ColumnLabelProvider {
}
