/*
 * Holds an equipment item's audit figures: assignAuditData seeds them from an Equipment, the
 * setters edit them, and the per-id getters derive a quantity and a total from the usage. The
 * audited total multiplies the price by the quantity already rounded for display, then rounds the
 * product again.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialUsage;
import com.drametia.atom.cost.business.project.equipment.Equipment;

/** The audited price, supplier and quantities of an equipment item, and whether it counts in the audited total. */
public class EquipmentAudit extends BaseAudit {

	private double auditPrice;

	private MateProvider auditProvider;

	/**
	 * Starts true, so a new audit counts in the audited total until assignAuditData or the setter
	 * changes it.
	 */
	private boolean needAddToAuditTotal = true;

	private MaterialUsage auditUsage = new MaterialUsage();

	public double getAuditPrice() {
		return auditPrice;
	}

	public void setAuditPrice(double auditPrice) {
		this.auditPrice = auditPrice;
	}

	public MateProvider getAuditProvider() {
		return auditProvider;
	}

	public void setAuditProvider(MateProvider auditProvider) {
		this.auditProvider = auditProvider;
	}

	public boolean isNeedAddToAuditTotal() {
		return needAddToAuditTotal;
	}

	public void setNeedAddToAuditTotal(boolean needAddToAuditTotal) {
		this.needAddToAuditTotal = needAddToAuditTotal;
	}

	public MaterialUsage getAuditUsage() {
		return auditUsage;
	}

	public void addAuditUsage(String idPath, Double qty) {
		// A null quantity adds 0 under the path.
		auditUsage.addQty(idPath, qty == null ? 0 : qty.doubleValue());
	}

	public double getAuditAllQty(long id) {
		return FuncMath.roundFloatTo(auditUsage.getQty(id), Material.DISPLAY_DEC);
	}

	public double getAuditTotalPrice(long id) {
		// Uses the quantity already rounded to display decimals, then rounds to two places, e.g.
		// price 12.5 and quantity 3 give 37.5.
		return FuncMath.roundFloatTo(auditPrice * getAuditAllQty(id), 2);
	}

	@Override
	public void assignAuditData(CostItem item) {
		super.assignAuditData(item);
		// Items other than Equipment keep the price, provider, flag and usage they had; only the
		// base audit data is assigned.
		if (item instanceof Equipment) {
			Equipment equipment = (Equipment) item;
			auditPrice = equipment.getPrice();
			auditProvider = equipment.getProvider();
			needAddToAuditTotal = equipment.isNeedsAddToTotal();
			auditUsage = MaterialAudit.copy(equipment.getUsage());
		}
	}

	@Override
	public EquipmentAudit clone() {
		EquipmentAudit copy = (EquipmentAudit) super.clone();
		// Sets the clone's usage to MaterialAudit.copy of this one's instead of keeping what
		// super.clone() left in the field.
		copy.auditUsage = MaterialAudit.copy(auditUsage);
		return copy;
	}
}
