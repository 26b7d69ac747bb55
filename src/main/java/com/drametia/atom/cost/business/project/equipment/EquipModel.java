/*
 * Flattens one Equipment into a report or import row for one place of the tree. from copies the
 * equipment's data, reads its quantity at an item id and computes the total price. When an
 * EquipmentAudit exists, it also takes the audit price, quantity, total and supplier from it.
 * transToUserEquip and transToAuditUserEquip turn a row back into a UserEquipment and an
 * EquipmentAudit.
 */
package com.drametia.atom.cost.business.project.equipment;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.project.Project;

/** One row of an equipment report or import: an equipment's data with its quantity at one place of the tree. */
public class EquipModel {

	private String code;

	private String name;

	private String spec;

	private String unit;

	private double qty;

	private double price;

	private double transFeeRate;

	/**
	 * Set by from as getAllPrice times qty; the setters for price, rate and quantity do not
	 * recompute it.
	 */
	private double totalPrice;

	private double auditAllQty;

	private double auditPrice;

	private double auditTotalPrice;

	/**
	 * from never fills this; only setAuditDiff does, so rows built by from keep 0.
	 */
	private double auditDiff;

	/**
	 * True by default, as in Equipment; from overwrites it with the equipment's flag.
	 */
	private boolean needsAddToTotal = true;

	/**
	 * Stays false unless from finds an EquipmentAudit.
	 */
	private boolean auditNeedsAddToTotal;

	private MateProvider mateProvider;

	private MateProvider auditProvider;

	private String remark;

	/**
	 * Has no setter: only from sets it, to true when the equipment is a MateEquipment.
	 */
	private boolean mateEquip;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public double getQty() {
		return qty;
	}

	public void setQty(double qty) {
		this.qty = qty;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getTransFeeRate() {
		return transFeeRate;
	}

	public void setTransFeeRate(double transFeeRate) {
		this.transFeeRate = transFeeRate;
	}

	public double getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(double totalPrice) {
		this.totalPrice = totalPrice;
	}

	public double getAuditAllQty() {
		return auditAllQty;
	}

	public void setAuditAllQty(double auditAllQty) {
		this.auditAllQty = auditAllQty;
	}

	public double getAuditPrice() {
		return auditPrice;
	}

	public void setAuditPrice(double auditPrice) {
		this.auditPrice = auditPrice;
	}

	public double getAuditTotalPrice() {
		return auditTotalPrice;
	}

	public void setAuditTotalPrice(double auditTotalPrice) {
		this.auditTotalPrice = auditTotalPrice;
	}

	public double getAuditDiff() {
		return auditDiff;
	}

	public void setAuditDiff(double auditDiff) {
		this.auditDiff = auditDiff;
	}

	public boolean isNeedsAddToTotal() {
		return needsAddToTotal;
	}

	public void setNeedsAddToTotal(boolean needsAddToTotal) {
		this.needsAddToTotal = needsAddToTotal;
	}

	public boolean isAuditNeedsAddToTotal() {
		return auditNeedsAddToTotal;
	}

	public void setAuditNeedsAddToTotal(boolean auditNeedsAddToTotal) {
		this.auditNeedsAddToTotal = auditNeedsAddToTotal;
	}

	public MateProvider getMateProvider() {
		return mateProvider;
	}

	public void setMateProvider(MateProvider mateProvider) {
		this.mateProvider = mateProvider;
	}

	public MateProvider getAuditProvider() {
		return auditProvider;
	}

	public void setAuditProvider(MateProvider auditProvider) {
		this.auditProvider = auditProvider;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isMateEquip() {
		return mateEquip;
	}

	/** The price with the transport fee rate (percent) added. */
	public double getAllPrice() {
		// A price of 100 with a rate of 5 gives 100 times 1.05, which is 105.
		return price * (1 + transFeeRate / 100.0);
	}

	public static EquipModel from(Equipment equipment, CostItem owner) {
		// A null owner maps to id 0, which means the whole project.
		return from(equipment, owner == null ? 0L : owner.getId());
	}

	public static EquipModel from(Equipment equipment, Project project) {
		return from(equipment, project == null ? 0L : project.getId());
	}

	/** The equipment's data with its quantity in the item of that id (0 for the whole project). */
	public static EquipModel from(Equipment equipment, long id) {
		EquipModel model = new EquipModel();
		model.code = equipment.getDeviceCode();
		model.name = equipment.getName();
		model.spec = equipment.getSpec();
		model.unit = equipment.getUnit();
		model.price = equipment.getPrice();
		model.transFeeRate = equipment.getTransFeeRate();
		// The quantity used in the item of this id and below it, read from the equipment's usage.
		model.qty = equipment.getQty(id);
		// E.g. price 100, rate 5 and quantity 3 give 105 times 3, which is 315.
		model.totalPrice = model.getAllPrice() * model.qty;
		model.needsAddToTotal = equipment.isNeedsAddToTotal();
		model.mateProvider = equipment.getProvider();
		model.remark = equipment.getRemark();
		model.mateEquip = equipment instanceof MateEquipment;
		EquipmentAudit audit = equipment.getEquipmentAudit();
		// Without an audit, the audit price, quantity and total stay 0, the audit supplier stays
		// null and auditNeedsAddToTotal stays false.
		if (audit != null) {
			model.auditPrice = audit.getAuditPrice();
			model.auditAllQty = audit.getAuditAllQty(id);
			model.auditTotalPrice = audit.getAuditTotalPrice(id);
			model.auditNeedsAddToTotal = audit.isNeedAddToAuditTotal();
			model.auditProvider = audit.getAuditProvider();
		}
		return model;
	}

	/** A user equipment carrying this row's data. */
	public UserEquipment transToUserEquip() {
		// Only the identity, price, rate, total flag, supplier and remark are carried; quantities,
		// totals, audit data and the mate flag are not.
		UserEquipment equipment = new UserEquipment();
		equipment.setDeviceCode(code);
		equipment.setName(name);
		equipment.setSpec(spec);
		equipment.setUnit(unit);
		equipment.setPrice(price);
		equipment.setTransFeeRate(transFeeRate);
		equipment.setNeedsAddToTotal(needsAddToTotal);
		// A null supplier leaves the new equipment's own default supplier in place.
		if (mateProvider != null) {
			equipment.setProvider(mateProvider);
		}
		equipment.setRemark(remark);
		return equipment;
	}

	/** The audit data (审前) of this row: price, supplier and whether it counts in the audit total. */
	public EquipmentAudit transToAuditUserEquip() {
		EquipmentAudit audit = new EquipmentAudit();
		audit.setAuditPrice(auditPrice);
		// When the row has no audit supplier, its own supplier is used.
		audit.setAuditProvider(auditProvider != null ? auditProvider : mateProvider);
		// Audit quantities and totals are not carried, only the price, the supplier and this flag.
		audit.setNeedAddToAuditTotal(auditNeedsAddToTotal);
		return audit;
	}
}
