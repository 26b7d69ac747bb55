/*
 * Cost item with two extra plain numbers, base and price; nothing here calculates one from the
 * other.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costlib.costitem.CostItem;

/** One line of the labour price difference summary (人工价差汇总): its base (计算基础), rate (费率) and amount. */
public class RGPriceDiffSumItem extends CostItem {

	private double base;

	private double price;

	public double getBase() {
		return base;
	}

	public void setBase(double base) {
		this.base = base;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}
}
