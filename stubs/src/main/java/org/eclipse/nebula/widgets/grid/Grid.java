// Stands in for Nebula's org.eclipse.nebula.widgets.grid.Grid (not served by any registry): a tree-table built on SWT's Tree.
package org.eclipse.nebula.widgets.grid;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/** Tree-table whose rows are GridItems and columns GridColumns; tracks a focus cell and shows a footer strip below itself. */
public class Grid extends Tree {

	private boolean rowHeaderVisible;
	private Canvas footer;
	private boolean mouseMoveEnable = true;
	private boolean cellSelectionEnabled = true;
	private boolean selectionEnabled = true;
	private GridItem focusItem;
	private int focusColumnIndex = -1;

	public Grid(Composite parent, int style) {
		super(parent, style);
		addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				Point pt = new Point(event.x, event.y);
				TreeItem item = getItem(pt);
				if (item instanceof GridItem) {
					focusItem = (GridItem) item;
					focusColumnIndex = -1;
					for (int i = 0; i < getColumnCount(); i++) {
						if (item.getBounds(i).contains(pt)) {
							focusColumnIndex = i;
							break;
						}
					}
				}
			}
		});
		addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (!selectionEnabled) {
					deselectAll();
					return;
				}
				if (event.item instanceof GridItem) {
					focusItem = (GridItem) event.item;
				}
			}
		});
	}

	/**
	 * Nebula's Grid extends Canvas and paints its own cells, while this stub subclasses SWT's
	 * Tree. SWT refuses such a subclass outside its own package unless checkSubclass is overridden
	 * empty, as it is here.
	 */
	@Override
	protected void checkSubclass() {
	}

	/** All rows, parents before their children. */
	@Override
	public GridItem[] getItems() {
		List<GridItem> all = new ArrayList<GridItem>();
		collect(super.getItems(), all);
		return all.toArray(new GridItem[all.size()]);
	}

	private void collect(TreeItem[] items, List<GridItem> all) {
		for (TreeItem item : items) {
			if (item instanceof GridItem) {
				all.add((GridItem) item);
			}
			collect(item.getItems(), all);
		}
	}

	/** The top-level rows only. */
	public TreeItem[] getRootItems() {
		return super.getItems();
	}

	@Override
	public GridItem[] getSelection() {
		TreeItem[] sel = super.getSelection();
		List<GridItem> items = new ArrayList<GridItem>();
		for (TreeItem item : sel) {
			if (item instanceof GridItem) {
				items.add((GridItem) item);
			}
		}
		return items.toArray(new GridItem[items.size()]);
	}

	@Override
	public GridColumn[] getColumns() {
		List<GridColumn> cols = new ArrayList<GridColumn>();
		for (Object col : super.getColumns()) {
			if (col instanceof GridColumn) {
				cols.add((GridColumn) col);
			}
		}
		return cols.toArray(new GridColumn[cols.size()]);
	}

	@Override
	public GridColumn getColumn(int index) {
		Object column = super.getColumn(index);
		return column instanceof GridColumn ? (GridColumn) column : null;
	}

	/** The row at the point, or null. */
	@Override
	public GridItem getItem(Point point) {
		TreeItem item = super.getItem(point);
		return item instanceof GridItem ? (GridItem) item : null;
	}

	/** The column at the point (x within its bounds), or null. */
	public GridColumn getColumn(Point point) {
		TreeItem top = getItemCount() > 0 ? getTopItem() : null;
		if (top != null) {
			for (int i = 0; i < getColumnCount(); i++) {
				org.eclipse.swt.graphics.Rectangle bounds = top.getBounds(i);
				if (point.x >= bounds.x && point.x < bounds.x + bounds.width) {
					return getColumn(i);
				}
			}
			return null;
		}
		int x = 0;
		for (int index : getColumnOrder()) {
			int width = super.getColumn(index).getWidth();
			if (point.x >= x && point.x < x + width) {
				return getColumn(index);
			}
			x += width;
		}
		return null;
	}

	/** Row index of the item among all rows, or -1. */
	public int indexOf(GridItem item) {
		GridItem[] items = getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i] == item) {
				return i;
			}
		}
		return -1;
	}

	/** Adds the row at the given index (among all rows) to the selection. */
	public void select(int index) {
		GridItem[] items = getItems();
		if (index >= 0 && index < items.length) {
			select(items[index]);
			focusItem = items[index];
		}
	}

	public void setRowHeaderVisible(boolean visible) {
		// The flag is only stored and never read, so no row header is drawn in this stub whatever
		// the value. Nebula's Grid shows a row header column when this is true.
		this.rowHeaderVisible = visible;
	}

	/** Whether rows follow the mouse (hover highlight). */
	public void setMouseMoveEnable(boolean enable) {
		this.mouseMoveEnable = enable;
	}

	/** Shows or hides the footer strip under the grid, whose cells the columns' footer renderers paint. */
	public void setFooterVisible(boolean visible) {
		if (footer == null && visible) {
			footer = new Canvas(getParent(), SWT.NONE);
			footer.moveBelow(this);
			footer.addListener(SWT.Paint, new Listener() {
				public void handleEvent(Event event) {
					paintFooter(event.gc);
				}
			});
			Listener redraw = new Listener() {
				public void handleEvent(Event event) {
					if (event.type == SWT.Dispose) {
						footer.dispose();
					} else {
						footer.redraw();
					}
				}
			};
			addListener(SWT.Paint, redraw);
			addListener(SWT.Dispose, redraw);
		}
		if (footer != null) {
			if (getParent().getLayout() instanceof GridLayout) {
				GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
				data.heightHint = getItemHeight() + 4;
				data.exclude = !visible;
				footer.setLayoutData(data);
			}
			footer.setVisible(visible);
			getParent().layout();
		}
	}

	private void paintFooter(GC gc) {
		gc.setFont(getFont());
		int height = footer.getClientArea().height;
		int x = getBorderWidth() - (getHorizontalBar() == null ? 0 : getHorizontalBar().getSelection());
		for (int index : getColumnOrder()) {
			GridColumn column = getColumn(index);
			int width = super.getColumn(index).getWidth();
			if (column != null && column.getFooterRenderer() != null) {
				column.getFooterRenderer().paint(gc, new Rectangle(x, 0, width, height));
			}
			x += width;
		}
	}

	public void setCellSelectionEnabled(boolean enabled) {
		this.cellSelectionEnabled = enabled;
		if (!enabled) {
			focusColumnIndex = -1;
		}
	}

	public void setSelectionEnabled(boolean enabled) {
		this.selectionEnabled = enabled;
		if (!enabled) {
			deselectAll();
		}
	}

	public void setFocusItem(GridItem item) {
		this.focusItem = item;
		if (item != null && !item.isDisposed()) {
			showItem(item);
		}
	}

	public GridItem getFocusItem() {
		if (focusItem != null && !focusItem.isDisposed()) {
			return focusItem;
		}
		GridItem[] sel = getSelection();
		return sel.length > 0 ? sel[0] : null;
	}

	public GridColumn getFocusColumn() {
		if (!cellSelectionEnabled || focusColumnIndex < 0 || focusColumnIndex >= getColumnCount()) {
			return null;
		}
		return getColumn(focusColumnIndex);
	}

	/** The focus cell as (column index, row index), or null when no row has the focus. */
	public Point getFocusCell() {
		GridItem item = getFocusItem();
		if (item == null) {
			return null;
		}
		return new Point(cellSelectionEnabled ? focusColumnIndex : -1, indexOf(item));
	}

	/** Selects the row of the cell (column x, row y) and makes the cell the focus cell. */
	public void selectCell(Point cell) {
		GridItem[] items = getItems();
		if (cell == null || cell.y < 0 || cell.y >= items.length) {
			return;
		}
		setSelection(items[cell.y]);
		focusItem = items[cell.y];
		if (cellSelectionEnabled) {
			focusColumnIndex = cell.x;
		}
	}
}
