/*
 * Styles the sub-code column so group rows look uneditable and listings are coloured by repair
 * state.
 */
package com.drametia.mole.bid.composite.dataviewer;

import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.mole.bid.check.project.ListingCheckGroup;
import com.drametia.mole.bid.check.project.ListingCheckResultItem;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.Map;

import org.eclipse.swt.graphics.Color;

public class CheckListingGridLabelProvider extends DefaultColumnLabelProvider {

	public CheckListingGridLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers) {
		super(fieldName, dataViewers);
	}

	@Override
	public String getStyleName(Object element) {
		if (element instanceof ListingCheckGroup) {
			// Group rows get the uneditable style, matching the editing support that blocks edits
			// on groups.
			return "UNEDITABLE_CELL";
		}
		return super.getStyleName(element);
	}

	@Override
	public Color getBackground(Object element) {
		// A repaired listing keeps the default background; an unrepaired one is drawn in a light
		// tint (RGB 242, 230, 242) so it stands out. Rows that are not listings use the uneditable
		// colour.
		if (element instanceof ListingCheckResultItem) {
			ListingCheckResultItem item = (ListingCheckResultItem) element;
			if (item.isRepaired()) {
				return super.getBackground(element);
			} else {
				return ResourceManager.getColor(242, 230, 242);
			}
		} else {
			return ColorUtils.COLOR_CONTROL_TEXT_UNEDITABLE;
		}
	}
}
