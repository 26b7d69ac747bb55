/*
 * Static helpers over a Nebula Grid and its GridTreeViewer. They locate a row by its data, refresh
 * without losing expansion, select a cell, and list the selected rows. Order comes from
 * Grid.getItems, and the selection is matched against that list.
 */
package com.drametia.basic.ui.grid;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreePath;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.Point;

/** Finding, refreshing and selecting grid rows. */
public class GridUtil {

	/** The row whose data is the object (same instance first, then equal), or null. */
	public static GridItem getItemByData(Grid grid, Object data) {
		if (grid == null || data == null) {
			return null;
		}
		GridItem[] items = grid.getItems();
		for (GridItem item : items) {
			// The identity pass runs first, so when two rows hold equal data the exact instance is
			// found; equals is tried only if no identity match exists.
			if (item.getData() == data) {
				return item;
			}
		}
		for (GridItem item : items) {
			if (data.equals(item.getData())) {
				return item;
			}
		}
		return null;
	}

	public static GridItem findItem(Grid grid, Object data) {
		return getItemByData(grid, data);
	}

	/** Refreshes the viewer from its model, keeping the rows that were expanded expanded. */
	public static void refreshGrid(GridTreeViewer viewer) {
		if (viewer == null || viewer.getGrid().isDisposed()) {
			return;
		}
		// Paths are read before the refresh and reapplied after it, so rows that were expanded
		// stay expanded.
		TreePath[] expanded = viewer.getExpandedTreePaths();
		viewer.refresh();
		viewer.setExpandedTreePaths(expanded);
	}

	/** Selects the cell at the row index (among all rows) and column index and shows it. */
	public static void selectGridItem(GridTreeViewer viewer, int rowIndex, int colIndex) {
		Grid grid = viewer.getGrid();
		GridItem[] items = grid.getItems();
		// An out-of-range row index does nothing; the column index is not checked.
		if (rowIndex < 0 || rowIndex >= items.length) {
			return;
		}
		// Point is (column, row): x is the column index and y is the row index.
		grid.selectCell(new Point(colIndex, rowIndex));
		grid.showItem(items[rowIndex]);
		grid.setFocus();
	}

	public static void gridRefresh(GridTreeViewer viewer) {
		refreshGrid(viewer);
	}

	/** The selected rows in the order they are shown (top to bottom). */
	public static List<GridItem> getSelectedItemsByUIOrder(GridTreeViewer viewer) {
		List<GridItem> result = new ArrayList<GridItem>();
		Grid grid = viewer.getGrid();
		List<GridItem> selected = new ArrayList<GridItem>();
		for (GridItem item : grid.getSelection()) {
			selected.add(item);
		}
		// Walking every item keeps the order of getItems, whatever order the rows were selected
		// in.
		for (GridItem item : grid.getItems()) {
			if (selected.contains(item)) {
				result.add(item);
			}
		}
		return result;
	}

	/** The data of the selected rows that are of the type, in the order they are shown. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getSelectItems(Grid grid, Class<T> type) {
		List<T> result = new ArrayList<T>();
		List<GridItem> selected = new ArrayList<GridItem>();
		for (GridItem item : grid.getSelection()) {
			selected.add(item);
		}
		for (GridItem item : grid.getItems()) {
			// Selected rows whose data is null or of another type are left out.
			if (selected.contains(item) && type.isInstance(item.getData())) {
				result.add((T) item.getData());
			}
		}
		return result;
	}
}
