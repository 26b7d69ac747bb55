/*
 * Resolves the listing behind the grid's first selected row, whether that row holds a listing or a
 * quota owned by one.
 */
package com.drametia.atom.shell.speclisting.gridcomposite;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;

/** Reads the listing grid. */
public class ListingGridUtil {

	public static Listing getSelectedListing(Grid grid) {
		if (grid == null || grid.isDisposed()) {
			return null;
		}
		GridItem[] items = grid.getSelection();
		if (items == null || items.length == 0) {
			return null;
		}
		Object data = items[0].getData();
		if (data instanceof Listing) {
			return (Listing) data;
		}
		if (data instanceof Quota && ((Quota) data).getOwner() instanceof Listing) {
			return (Listing) ((Quota) data).getOwner();
		}
		// No selection, a disposed or null grid, or any other row data gives null.
		return null;
	}
}
