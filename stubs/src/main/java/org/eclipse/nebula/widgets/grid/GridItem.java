// Stands in for Nebula's org.eclipse.nebula.widgets.grid.GridItem (not served by any registry): a row on SWT's TreeItem.
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.widgets.TreeItem;

/** A row of a Grid. */
public class GridItem extends TreeItem {

	public GridItem(Grid parent, int style) {
		super(parent, style);
	}

	public GridItem(Grid parent, int style, int index) {
		super(parent, style, index);
	}

	public GridItem(GridItem parent, int style) {
		super(parent, style);
	}

	public GridItem(GridItem parent, int style, int index) {
		super(parent, style, index);
	}

	/**
	 * Empty so that SWT allows this subclass of TreeItem. Nebula's GridItem is a plain Item drawn
	 * by Grid itself.
	 */
	@Override
	protected void checkSubclass() {
	}
}
