/*
 * A plain holder of two strings, the maker and the trade mark, with getters and setters.
 */
package com.drametia.atom.cost.business.listing;

/** The brand of a material: its maker and trade mark. */
public class Brand {

	private String factory;

	private String tradeMark;

	public String getFactory() {
		return factory;
	}

	public void setFactory(String factory) {
		this.factory = factory;
	}

	public String getTradeMark() {
		return tradeMark;
	}

	public void setTradeMark(String tradeMark) {
		this.tradeMark = tradeMark;
	}
}
