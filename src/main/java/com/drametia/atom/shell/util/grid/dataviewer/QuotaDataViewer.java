/*
 * Grid cell editing for quota rows.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

/** Cells of a quota row; a changed quota changes its listing's price, so an edit redraws the grid. */
public class QuotaDataViewer extends EasyDataViewer {

	@Override
	public RefreshType setFieldValue(Object obj, String fieldName, Object value) {
		RefreshType type = super.setFieldValue(obj, fieldName, value);
		// An edit the base class reports as NONE stays NONE; every other result becomes TABLE,
		// whatever the field.
		return type == RefreshType.NONE ? type : RefreshType.TABLE;
	}
}
