// Stands in for Nebula's org.eclipse.nebula.jface.gridviewer.GridTreeViewer (not served by any registry): JFace's TreeViewer over a Grid.
package org.eclipse.nebula.jface.gridviewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Widget;

/** Tree viewer whose control is a Grid and whose rows are GridItems. */
public class GridTreeViewer extends TreeViewer {

	private final List<CellEditor> cellEditors = new ArrayList<CellEditor>();

	public GridTreeViewer(Composite parent, int style) {
		this(new Grid(parent, style));
	}

	/**
	 * The Grid is handed to TreeViewer as its Tree, which works only because this stub's Grid
	 * subclasses SWT's Tree. Nebula's GridTreeViewer instead extends AbstractTreeViewer and drives
	 * a Grid that is not a Tree.
	 */
	public GridTreeViewer(Grid grid) {
		super(grid);
		grid.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				for (CellEditor editor : cellEditors) {
					editor.dispose();
				}
				cellEditors.clear();
			}
		});
	}

	public Grid getGrid() {
		return (Grid) getTree();
	}

	/** Keeps a cell editor created on the grid so that it is disposed with the grid. */
	public void addNewCellEditor(CellEditor editor) {
		if (editor != null && !cellEditors.contains(editor)) {
			cellEditors.add(editor);
		}
	}

	@Override
	protected Item newItem(Widget parent, int flags, int ix) {
		if (parent instanceof GridItem) {
			return ix >= 0 ? new GridItem((GridItem) parent, flags, ix) : new GridItem((GridItem) parent, flags);
		}
		return ix >= 0 ? new GridItem((Grid) parent, flags, ix) : new GridItem((Grid) parent, flags);
	}

	@Override
	protected Item[] getChildren(Widget o) {
		if (o instanceof Grid) {
			return ((Grid) o).getRootItems();
		}
		return super.getChildren(o);
	}
}
