/*
 * Stores hand-entered equipment with its own prices, tax rate, source and provisional flag as
 * plain fields. Its quantities live in the usage inherited from Equipment, keyed by the id path of
 * the item where they were entered.
 */
package com.drametia.atom.cost.business.project.equipment;

import com.drametia.atom.core.costlib.costitem.CostItem;

/** Equipment entered by the user, with its own quantities per place in the tree. */
public class UserEquipment extends Equipment {

	private double basePrice;

	private double btMarketPrice;

	private double atMarketPrice;

	private double zzsRate;

	private String source;

	private boolean zd;

	public double getBasePrice() {
		return basePrice;
	}

	public void setBasePrice(double basePrice) {
		this.basePrice = basePrice;
	}

	public double getBTMarketPrice() {
		return btMarketPrice;
	}

	public void setBTMarketPrice(double btMarketPrice) {
		this.btMarketPrice = btMarketPrice;
	}

	public double getATMarketPrice() {
		return atMarketPrice;
	}

	public void setATMarketPrice(double atMarketPrice) {
		this.atMarketPrice = atMarketPrice;
	}

	public double getZZSRate() {
		return zzsRate;
	}

	public void setZZSRate(double zzsRate) {
		this.zzsRate = zzsRate;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/** A provisional (暂定) item. */
	public boolean isZDItem() {
		return zd;
	}

	public void setZD(boolean zd) {
		this.zd = zd;
	}

	/** Sets the quantity used directly in that item. */
	public void modifyQty(CostItem owner, double qty) {
		// Stores the quantity under the owner's id path, so the same equipment can hold a separate
		// quantity in each item. A null owner throws NullPointerException.
		getUsage().setQty(owner.getIDPath(), qty);
	}
}
