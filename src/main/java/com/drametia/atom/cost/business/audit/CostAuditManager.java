/*
 * Chooses an audit type for each item class and walks item trees to give items and their cost
 * tables audit records, optionally filled from the submitted figures. Materials and equipment have
 * their own entry points, which always refresh their audits from the current item data.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SLKCListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;

import java.util.ArrayList;
import java.util.List;

/** Makes the audit record that fits each kind of item and fills audits in from the submitted figures. */
public class CostAuditManager {

	private static final CostAuditManager INSTANCE = new CostAuditManager();

	public static CostAuditManager getInstance() {
		return INSTANCE;
	}

	/** A new audit record for items of that class. */
	public IAudit createAudit(Class<?> clazz) {
		// The first matching test wins, so the order decides the record for a class that passes
		// several tests; for example, a class that is both a Listing and an IFeeHolder gets a
		// ListingAudit. A Project that passes none of the earlier tests gets a BaseAudit.
		if (clazz == null) {
			return null;
		}
		if (SLKCListing.class.isAssignableFrom(clazz)) {
			return new SLKCListingAudit();
		}
		if (Listing.class.isAssignableFrom(clazz)) {
			return new ListingAudit();
		}
		if (Quota.class.isAssignableFrom(clazz)) {
			return new QuotaAudit();
		}
		if (Material.class.isAssignableFrom(clazz)) {
			return new MaterialAudit();
		}
		if (Equipment.class.isAssignableFrom(clazz)) {
			return new EquipmentAudit();
		}
		if (Caption.class.isAssignableFrom(clazz)) {
			return new CaptionAudit();
		}
		if (CostTab.class.isAssignableFrom(clazz)) {
			return new CostTabAudit();
		}
		if (IFeeHolder.class.isAssignableFrom(clazz)) {
			return new FeeHolderAudit();
		}
		if (CalcCostItem.class.isAssignableFrom(clazz) && !Project.class.isAssignableFrom(clazz)) {
			return new NormalCalcCostItemAudit();
		}
		return new BaseAudit();
	}

	/** Gives the item, every item below it and their cost tables an audit record where they have none (a quota's table lines also go into its audit); assign copies the submitted figures in. */
	public void buildAuditItem(CostItem item, boolean assign) {
		// Existing audits are kept and not refilled even when assign is true; only new records
		// that are BaseAudit instances take the item's figures.
		if (item.getAudit() == null) {
			IAudit audit = createAudit(item.getClass());
			if (assign && audit instanceof BaseAudit) {
				((BaseAudit) audit).assignAuditData(item);
			}
			item.setAudit(audit);
		}
		for (BaseItem child : item.getChildren()) {
			if (child instanceof CostItem) {
				buildAuditItem((CostItem) child, assign);
			}
		}
		// Cost tables are walked as items, so their lines get audits before the quota step below
		// registers them.
		for (CostTab tab : getOwnCostTabs(item)) {
			buildAuditItem(tab, assign);
		}
		// This step must follow the table walk. A line whose audit is not a
		// NormalCalcCostItemAudit is skipped, and when two lines share a code the later line's
		// audit stays in the map.
		if (item instanceof Quota && item.getAudit() instanceof QuotaAudit && ((Quota) item).getCostTab() != null) {
			CostTabAudit tabAudit = ((QuotaAudit) item.getAudit()).getTabAudit();
			for (BaseItem line : ((Quota) item).getCostTab().getChildren()) {
				if (line instanceof CostItem && ((CostItem) line).getAudit() instanceof NormalCalcCostItemAudit) {
					tabAudit.putAudit(line.getCode(), (NormalCalcCostItemAudit) ((CostItem) line).getAudit());
				}
			}
		}
	}

	/** The cost tables an item holds beside its children: a spec listing's and a unit project's tables, a measures' and a quota's table. */
	public static List<CostTab> getOwnCostTabs(CostItem item) {
		List<CostTab> tabs = new ArrayList<CostTab>();
		// Only the first matching type contributes tables; the returned list is new on every call.
		if (item instanceof SpecListing) {
			tabs.addAll(((SpecListing) item).getCostTabList());
		} else if (item instanceof UnitProject) {
			tabs.addAll(((UnitProject) item).getCostTabList());
		} else if (item instanceof StepCost && ((StepCost) item).getCostTab() != null) {
			tabs.add(((StepCost) item).getCostTab());
		} else if (item instanceof Quota && ((Quota) item).getCostTab() != null) {
			tabs.add(((Quota) item).getCostTab());
		}
		return tabs;
	}

	/** Gives every material of the project an audit record holding its current price and quantities. */
	public void buildMaterialAuditItem(Project project) {
		MaterialList list = project.getMaterialList();
		if (list == null) {
			return;
		}
		// Each material gets a new audit that replaces any it had, unlike buildAuditItem, which
		// keeps existing ones.
		for (Material material : list.getChildrenByClass(Material.class)) {
			MaterialAudit audit = new MaterialAudit();
			audit.assignAuditData(material);
			material.setAudit(audit);
		}
	}

	/** Gives the equipment an audit record holding its current price, supplier and quantities. */
	public void setEquipmentAuditData(Equipment equipment) {
		// An existing equipment audit is reused and refreshed, keeping its mark and entered
		// values. Setting it as both the equipment audit and the general audit keeps the two the
		// same object.
		EquipmentAudit audit = equipment.getEquipmentAudit();
		if (audit == null) {
			audit = new EquipmentAudit();
		}
		audit.assignAuditData(equipment);
		equipment.setEquipmentAudit(audit);
		equipment.setAudit(audit);
	}
}
