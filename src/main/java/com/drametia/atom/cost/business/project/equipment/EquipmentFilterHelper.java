/*
 * Tests one piece of material equipment for whether its quantity in a tree item, or in the whole
 * project when no item is given, is above a small tolerance.
 */
package com.drametia.atom.cost.business.project.equipment;

import com.drametia.atom.core.costlib.costitem.CostItem;

/** Decides which equipment a report of a tree item lists. */
public class EquipmentFilterHelper {

	/**
	 * Quantities at or below this size in absolute value count as unused, so a residue such as
	 * 1e-9 hides the equipment.
	 */
	private static final double MIN_QTY = 1.0E-7;

	/** Listed when it is used in the item (or anywhere, for no item). */
	public static boolean canShow(MateEquipment equipment, CostItem item) {
		if (equipment == null) {
			return false;
		}
		long id = item == null ? 0L : item.getId();
		return Math.abs(equipment.getQty(id)) > MIN_QTY;
	}
}
