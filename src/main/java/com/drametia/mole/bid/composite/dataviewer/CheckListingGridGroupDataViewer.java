/*
 * Supplies cell values for group rows: the group code shows in the "listing.code" column, and
 * every other column returns null.
 */
package com.drametia.mole.bid.composite.dataviewer;

import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.mole.bid.check.project.ListingCheckGroup;

/**
 * {@link ListingCheckGroup}栅格视图数据查看器
 * 
 */
public class CheckListingGridGroupDataViewer extends EasyDataViewer {

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if("listing.code".equals(fieldName)) {
			return ((ListingCheckGroup)obj).getCode();
		}
		return null;
	}

}
