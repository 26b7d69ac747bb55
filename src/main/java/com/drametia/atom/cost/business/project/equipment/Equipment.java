/*
 * Models a project's equipment as a cost item with a price, a transport fee rate, a supplier,
 * audit data and usage. Quantities come from the MaterialUsage by item id. getAllPrice and
 * getAllTotal combine price, rate and quantity in the same way EquipModel.from does.
 */
package com.drametia.atom.cost.business.project.equipment;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.MaterialUsage;

/** A piece of equipment (设备) of a project: its price, supplier and the quantities used at places of the tree. */
public class Equipment extends CostItem {

	private String deviceCode;

	private String spec;

	private String unit;

	private double price;

	/**
	 * Kept apart from price: neither getAllPrice nor getAllTotal reads it.
	 */
	private double ctrlPrice;

	private double transFeeRate;

	private boolean needsAddToTotal = true;

	/**
	 * Defaults to PARTY_B, so new equipment is not employer-supplied until its supplier is
	 * changed.
	 */
	private MateProvider provider = MateProvider.PARTY_B;

	private EquipmentAudit equipmentAudit;

	private String erpCode;

	private String erpRemark;

	private String marketPriceInfo;

	/**
	 * Holds the quantities per item; getUsage recreates it when it is null.
	 */
	private MaterialUsage usage = new MaterialUsage();

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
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

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setPrice(Double price) {
		// The boxed overload maps null to 0.
		this.price = price == null ? 0 : price.doubleValue();
	}

	public double getCtrlPrice() {
		return ctrlPrice;
	}

	public void setCtrlPrice(double ctrlPrice) {
		this.ctrlPrice = ctrlPrice;
	}

	public double getTransFeeRate() {
		return transFeeRate;
	}

	public void setTransFeeRate(double transFeeRate) {
		this.transFeeRate = transFeeRate;
	}

	public boolean isNeedsAddToTotal() {
		return needsAddToTotal;
	}

	public void setNeedsAddToTotal(boolean needsAddToTotal) {
		this.needsAddToTotal = needsAddToTotal;
	}

	public MateProvider getProvider() {
		return provider;
	}

	public void setProvider(MateProvider provider) {
		this.provider = provider;
	}

	/** Supplied by the employer (甲供). */
	public boolean isJGEquip() {
		// Only PARTY_A counts; any other supplier, null included, gives false.
		return getProvider() == MateProvider.PARTY_A;
	}

	public EquipmentAudit getEquipmentAudit() {
		return equipmentAudit;
	}

	public void setEquipmentAudit(EquipmentAudit equipmentAudit) {
		this.equipmentAudit = equipmentAudit;
	}

	public String getErpCode() {
		return erpCode;
	}

	public void setErpCode(String erpCode) {
		this.erpCode = erpCode;
	}

	public String getErpRemark() {
		return erpRemark;
	}

	public void setErpRemark(String erpRemark) {
		this.erpRemark = erpRemark;
	}

	public String getMarketPriceInfo() {
		return marketPriceInfo;
	}

	public void setMarketPriceInfo(String marketPriceInfo) {
		this.marketPriceInfo = marketPriceInfo;
	}

	public MaterialUsage getUsage() {
		if (usage == null) {
			usage = new MaterialUsage();
		}
		return usage;
	}

	/** The quantity used in the item of that id and below it; 0 means the whole project. */
	public double getQty(long id) {
		return getUsage().getQty(id);
	}

	public double getQty(Long id) {
		// A null id is read as 0, which means the whole project.
		return getQty(id == null ? 0L : id.longValue());
	}

	/** The price with the transport fee rate (percent) added. */
	public double getAllPrice() {
		// The rate is a percent: price 200 with rate 10 gives 200 times 1.1, which is 220.
		return getPrice() * (1 + getTransFeeRate() / 100.0);
	}

	/**
	 * Price 200, rate 10 and quantity 2 at that id give 220 times 2, which is 440.
	 */
	public double getAllTotal(long id) {
		return getAllPrice() * getQty(id);
	}
}
