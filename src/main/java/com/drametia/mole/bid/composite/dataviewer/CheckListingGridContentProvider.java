/*
 * Supplies a two-level tree in which only check groups have children, namely their result
 * listings.
 */
package com.drametia.mole.bid.composite.dataviewer;

import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.mole.bid.check.project.ListingCheckGroup;

/**
 * 清单检查栅格视图ContentProvider
 * 
 */
public class CheckListingGridContentProvider extends CommonContentProvider {

	@Override
	public boolean hasChildren(Object element) {
		return element instanceof ListingCheckGroup;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// Casts without checking, relying on the viewer to call this only for elements where
		// hasChildren returned true.
		return ((ListingCheckGroup) parentElement).getCheckListings().toArray();
	}

}
