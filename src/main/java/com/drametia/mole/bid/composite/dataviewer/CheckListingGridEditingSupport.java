/*
 * Controls which grid rows may be edited; the rest of the editing behaviour comes from the default
 * support.
 */
package com.drametia.mole.bid.composite.dataviewer;

import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.mole.bid.check.project.ListingCheckGroup;

import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

public class CheckListingGridEditingSupport  extends DefaultEditingSupport {

	public CheckListingGridEditingSupport(GridTreeViewer gridTreeViewer, String fieldName,
			Map<Class<?>, AbstractDataViewer> mapDataViewers) {
		super(gridTreeViewer, fieldName, mapDataViewers);
	}

	@Override
	public boolean canEdit(Object element) {
	    // Group rows are headings and cannot be edited; every other row, such as a result listing,
	    // can be.
	    return !(element instanceof ListingCheckGroup);
	}

}
