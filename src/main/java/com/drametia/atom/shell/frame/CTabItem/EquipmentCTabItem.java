/*
 * Fills the 设备 tab with the equipment under the selected cost item, shown as a flat list.
 */
package com.drametia.atom.shell.frame.CTabItem;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.equipment.Equipment;

import java.util.List;

import org.eclipse.swt.custom.CTabFolder;

/** The 设备 tab: every equipment item found below the selected node. */
public class EquipmentCTabItem extends ItemTreeCTabItem {

	public EquipmentCTabItem(CTabFolder parent, int style) {
		super(parent, style, "设备");
	}

	@Override
	protected List<?> getItems(CostItem selected) {
		return selected.getChildItemByClass(Equipment.class);
	}

	@Override
	protected boolean showChildren(Object element) {
		// False keeps each equipment row a leaf, so the tab stays a flat list.
		return false;
	}
}
