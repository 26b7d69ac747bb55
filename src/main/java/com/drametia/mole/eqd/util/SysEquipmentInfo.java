/*
 * Holds one equipment's data collected while parsing, keyed by material code, until EqdImporter
 * applies it after the project is built. It carries a display code, transport fee rate and
 * add-to-total flag for the equipment itself, plus an audit provider, price, add-to-total flag and
 * per-idPath quantities. transToAuditUserEquip turns the audit fields into a new EquipmentAudit;
 * the caller applies the quantity map separately.
 */
package com.drametia.mole.eqd.util;

import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.listing.MateProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * 中间过程类，用于中间存储，后期处理
 */
public class SysEquipmentInfo {

	/**
	 * EqdImporter matches entries by the key of the holder's map, not by this field.
	 */
	private String code;
	private String dispCode;

	private double transFeeRate; // 运杂费费率
	private boolean needsAddToTotal;// 计入总价
	// 审计部分
	private MateProvider sqProvider;
	private boolean sqNeedsAddToTotal;
	private double sqPrice;
	/**
	 * Not copied by transToAuditUserEquip; per-idPath quantities go through sqQtyMap instead.
	 */
	private double sqQty;

	// 审计供应商关联的数量
	private Map<String, Double> sqQtyMap = new HashMap<String, Double>();// <idPath, Qty>

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isNeedsAddToTotal() {
		return needsAddToTotal;
	}

	public void setNeedsAddToTotal(boolean needsAddToTotal) {
		this.needsAddToTotal = needsAddToTotal;
	}

	public String getDispCode() {
		return dispCode;
	}

	public void setDispCode(String dispCode) {
		this.dispCode = dispCode;
	}

	public double getTransFeeRate() {
		return transFeeRate;
	}

	public void setTransFeeRate(double transFeeRate) {
		this.transFeeRate = transFeeRate;
	}

	public MateProvider getSqProvider() {
		return sqProvider;
	}

	public void setSqProvider(MateProvider sqProvider) {
		this.sqProvider = sqProvider;
	}

	public boolean isSqNeedsAddToTotal() {
		return sqNeedsAddToTotal;
	}

	public void setSqNeedsAddToTotal(boolean sqNeedsAddToTotal) {
		this.sqNeedsAddToTotal = sqNeedsAddToTotal;
	}

	public double getSqPrice() {
		return sqPrice;
	}

	public void setSqPrice(double sqPrice) {
		this.sqPrice = sqPrice;
	}

	public double getSqQty() {
		return sqQty;
	}

	public void setSqQty(double sqQty) {
		this.sqQty = sqQty;
	}

	/**
	 * 设备转审计，供系统设备使用
	 */
	public EquipmentAudit transToAuditUserEquip() {
		// Builds a new object on every call, carrying only price, provider and add-to-total.
		// Quantities are added afterwards by EqdImporter through addAuditUsage.
		EquipmentAudit equipmentAudit = new EquipmentAudit();
		equipmentAudit.setAuditPrice(sqPrice);
		equipmentAudit.setAuditProvider(sqProvider);
		equipmentAudit.setNeedAddToAuditTotal(sqNeedsAddToTotal);
		return equipmentAudit;
	}

	public Map<String, Double> getSqQtyMap() {
		return sqQtyMap;
	}

	public void setSqQtyMap(Map<String, Double> sqQtyMap) {
		// Must not be null, since EqdImporter calls isEmpty on the returned map.
		this.sqQtyMap = sqQtyMap;
	}

	public void putQty(String idPath, double qty) {
		// A later put for the same idPath replaces the earlier quantity. The double is boxed, so
		// values added here are never null.
		sqQtyMap.put(idPath, qty);
	}
}
