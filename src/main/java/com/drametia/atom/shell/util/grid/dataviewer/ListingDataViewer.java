/*
 * Changes how listing row cells are read and written: one computed audit field, and a wider redraw
 * after quantity edits.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

/**
 * Cells of a listing row. A listing's quantity feeds its quotas' quantities, so editing the
 * quantity redraws the whole grid.
 */
public class ListingDataViewer extends EasyDataViewer {

	/** The audit difference of a listing (audit.totalDiff) is worked out from the listing and its audit. */
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		// Matched case-insensitively; the double is boxed so the grid gets an Object like any
		// other field.
		if (obj instanceof Listing && "audit.totalDiff".equalsIgnoreCase(fieldName)) {
			return Double.valueOf(((Listing) obj).getAuditTotalDiff());
		}
		return super.getFieldValue(obj, fieldName);
	}

	@Override
	public RefreshType setFieldValue(Object obj, String fieldName, Object value) {
		RefreshType type = super.setFieldValue(obj, fieldName, value);
		// Any edit the base class accepted on a field whose name starts with qty is widened to a
		// full table refresh; an edit reported as NONE stays NONE.
		if (type != RefreshType.NONE && fieldName != null && fieldName.startsWith("qty")) {
			return RefreshType.TABLE;
		}
		return type;
	}
}
