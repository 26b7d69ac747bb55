/*
 * Holds one material's code, name, specification, unit, two market prices, tax rate and float rate
 * for the bid check. It is filled either field by field through setters or in one step from a
 * Material. The data view reads these values for its "mateData.*" columns and shows floatRate only
 * for a "低限" result.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.cost.business.listing.Material;

/**
 * 招标核对材料数据
 */
public class CheckZBMateData {

	private String code = "";// 编码

	private String name = "";// 材料名称

	private String spec = "";// 规格

	private String unit = "";// 计算单位

	private double beforePrice = 0;// 含税市场价

	private double zzsl = 0;// 增值税率

	private double afterPrice = 0;// 不含税市场价

	/**
	 * Stays 0.85 unless setFloatRate replaces it; the Material constructor does not touch it.
	 */
	private double floatRate = 0.85;// 控制单价浮动比例

	public CheckZBMateData() {

	}

	public CheckZBMateData(Material mate) {

		this.setCode(mate.getCode());
		this.setName(mate.getName());
		// afterPrice comes from aTMarketPrice and beforePrice from bTMarketPrice, matching the
		// data view's "mate.afterPrice" and "mate.beforePrice" columns.
		this.setAfterPrice(mate.getaTMarketPrice());
		this.setBeforePrice(mate.getbTMarketPrice());
		this.setSpec(mate.getMspec());
		this.setUnit(mate.getCalcUnit());
		this.setZzsl(mate.getZzsRate());
	}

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

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public double getBeforePrice() {
		return beforePrice;
	}

	public void setBeforePrice(double beforePrice) {
		this.beforePrice = beforePrice;
	}

	public double getZzsl() {
		return zzsl;
	}

	public void setZzsl(double zzsl) {
		this.zzsl = zzsl;
	}

	public double getAfterPrice() {
		return afterPrice;
	}

	public void setAfterPrice(double afterPrice) {
		this.afterPrice = afterPrice;
	}

	public double getFloatRate() {
		return floatRate;
	}

	public void setFloatRate(double floatRate) {
		this.floatRate = floatRate;
	}

}
