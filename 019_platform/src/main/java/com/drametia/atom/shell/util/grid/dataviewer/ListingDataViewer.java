package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

/**
 * Cells of a listing row. A listing's quantity feeds its quotas' quantities, so editing the
 * quantity redraws the whole grid.
 */
public class ListingDataViewer extends EasyDataViewer {

	@Override
	public RefreshType setFieldValue(Object obj, String fieldName, Object value) {
		RefreshType type = super.setFieldValue(obj, fieldName, value);
		if (type != RefreshType.NONE && fieldName != null && fieldName.startsWith("qty")) {
			return RefreshType.TABLE;
		}
		return type;
	}
}
