/*
 * Holds a project's equipment in two ordered lists: material-backed equipment rebuilt from the
 * material list by syncFrom, and user-entered equipment added, inserted or removed one at a time.
 * Both lists reject duplicates by equals and are recreated when null, so callers should go through
 * the getters rather than the fields. The report queries combine both lists, always material
 * equipment before user equipment, and keep entries whose quantity at an item id is above a
 * tolerance, using id 0 when no item is given. getEquipsByQuotaOrders then reorders material
 * equipment by the item's quotas, and the audit query also keeps equipment that carries audit
 * data.
 */
package com.drametia.atom.cost.business.project.equipment;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;

/** The equipment of a project: material equipment from the quotas and equipment entered by the user. */
public class EquipmentList {

	/**
	 * This is the same tolerance as EquipmentFilterHelper, so an absolute quantity of 1e-8 counts
	 * as zero and the equipment is left out.
	 */
	private static final double MIN_QTY = 1.0E-7;

	/**
	 * Material type code that syncFrom uses to pick out equipment materials.
	 */
	public static final String EQUIPMENT_TYPE = "SB";

	private List<MateEquipment> mateEquipments = new ArrayList<MateEquipment>();

	private List<UserEquipment> userEquipments = new ArrayList<UserEquipment>();

	/**
	 * Recreates the list if the field is null, so callers never get null.
	 */
	public List<MateEquipment> getMateEquipments() {
		if (mateEquipments == null) {
			mateEquipments = new ArrayList<MateEquipment>();
		}
		return mateEquipments;
	}

	public List<UserEquipment> getUserEquipments() {
		if (userEquipments == null) {
			userEquipments = new ArrayList<UserEquipment>();
		}
		return userEquipments;
	}

	/**
	 * Ignored when an equal entry is already present, so each piece of equipment is listed once.
	 */
	public void addMateEquipment(MateEquipment equipment) {
		if (!getMateEquipments().contains(equipment)) {
			getMateEquipments().add(equipment);
		}
	}

	/** Adds user equipment entered in the item (a unit project or a spec listing). */
	public void addUserEquipment(CostItem owner, UserEquipment equipment) {
		if (!getUserEquipments().contains(equipment)) {
			getUserEquipments().add(equipment);
		}
	}

	/** Puts user equipment at a place of the list (the end for the list's size). */
	public void insertSingleUserEquipment(Project project, UserEquipment equipment, int index) {
		List<UserEquipment> list = getUserEquipments();
		if (list.contains(equipment)) {
			return;
		}
		// An out-of-range index, such as -1 or 5 for a list of 3, appends to the end instead of
		// throwing IndexOutOfBoundsException.
		if (index < 0 || index > list.size()) {
			index = list.size();
		}
		list.add(index, equipment);
	}

	/** Makes the material equipment those of the equipment materials (设备, SB) of the list, keeping existing ones. */
	public void syncFrom(MaterialList materialList) {
		// Builds a fresh list in the material list's order. Existing equipment whose material is
		// no longer an SB material of the list is dropped.
		List<MateEquipment> result = new ArrayList<MateEquipment>();
		if (materialList != null) {
			for (BaseItem item : materialList.getChildren()) {
				if (!(item instanceof Material) || !EQUIPMENT_TYPE.equals(((Material) item).getRCJType())) {
					continue;
				}
				Material material = (Material) item;
				MateEquipment found = null;
				for (MateEquipment equipment : getMateEquipments()) {
					// Matches by identity of the material object, not by equals, and reuses the
					// matching MateEquipment with whatever state it already holds.
					if (equipment.getMaterial() == material) {
						found = equipment;
						break;
					}
				}
				// A new material gets a new MateEquipment, which takes its device code and
				// add-to-total flag from the material.
				result.add(found != null ? found : new MateEquipment(material));
			}
		}
		// Replaces the field as a whole, so a list obtained earlier from getMateEquipments no
		// longer follows the project.
		mateEquipments = result;
	}

	public boolean removeUserEquipment(UserEquipment equipment) {
		return getUserEquipments().remove(equipment);
	}

	/** Material equipment first, then user equipment, each kept when it is used in the item. */
	private List<Equipment> usedIn(CostItem item) {
		// Id 0 stands for the whole project, matching the quantity lookup of MateEquipment.
		long id = item == null ? 0L : item.getId();
		List<Equipment> result = new ArrayList<Equipment>();
		for (MateEquipment equipment : getMateEquipments()) {
			if (Math.abs(equipment.getQty(id)) > MIN_QTY) {
				result.add(equipment);
			}
		}
		for (UserEquipment equipment : getUserEquipments()) {
			if (Math.abs(equipment.getQty(id)) > MIN_QTY) {
				result.add(equipment);
			}
		}
		return result;
	}

	/** The equipment used in the item (a project, unit project or spec listing). */
	public List<Equipment> getAllEquipments(CostItem item) {
		return usedIn(item);
	}

	/**
	 * Returns the same list as getAllEquipments.
	 */
	public List<Equipment> getAllEquipmentsByCostQuota(CostItem item) {
		return usedIn(item);
	}

	/**
	 * The equipment used in the item: material equipment in the order the quotas using it first appear,
	 * then the rest of it, then user equipment.
	 */
	public List<Equipment> getEquipsByQuotaOrders(CostItem item) {
		// Only equipment that passes the quantity filter can be placed by quota order.
		List<Equipment> used = usedIn(item);
		List<Equipment> result = new ArrayList<Equipment>();
		if (item != null) {
			// Walks the item's quota contents in order and places each piece of equipment at the
			// first content that uses its material. For example, contents using materials B, A, B
			// give B then A.
			for (Content content : item.getChildrenByClass(Content.class)) {
				Material material = content.getMaterial();
				for (MateEquipment equipment : getMateEquipments()) {
					if (material != null && equipment.getMaterial() == material && used.contains(equipment)
							&& !result.contains(equipment)) {
						result.add(equipment);
					}
				}
			}
		}
		// Appends the used equipment not reached through a content, keeping usedIn order: the
		// remaining material equipment, then user equipment.
		for (Equipment equipment : used) {
			if (!result.contains(equipment)) {
				result.add(equipment);
			}
		}
		return result;
	}

	/** Equipment used in the item or carrying audit data. */
	private List<Equipment> auditedIn(CostItem item) {
		long id = item == null ? 0L : item.getId();
		List<Equipment> result = new ArrayList<Equipment>();
		List<Equipment> all = new ArrayList<Equipment>();
		all.addAll(getMateEquipments());
		all.addAll(getUserEquipments());
		for (Equipment equipment : all) {
			// Unlike usedIn, equipment with zero quantity is still listed when it has audit data;
			// material equipment is checked first, then user equipment.
			if (Math.abs(equipment.getQty(id)) > MIN_QTY || equipment.getEquipmentAudit() != null) {
				result.add(equipment);
			}
		}
		return result;
	}

	public List<Equipment> getAllAuditEquipments(CostItem item) {
		return auditedIn(item);
	}

	/** The user equipment used somewhere in the project. */
	public List<UserEquipment> filterUserEquipments(Project project) {
		// Uses the project's own id, so the quantity read is the one stored for the project node.
		long id = project == null ? 0L : project.getId();
		List<UserEquipment> result = new ArrayList<UserEquipment>();
		for (UserEquipment equipment : getUserEquipments()) {
			if (Math.abs(equipment.getQty(id)) > MIN_QTY) {
				result.add(equipment);
			}
		}
		return result;
	}
}
