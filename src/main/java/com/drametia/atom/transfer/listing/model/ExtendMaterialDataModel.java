/*
 * Extends the material row with a market price and its source string; marketPrice is a primitive
 * double that reads 0.0 until set and is separate from the inherited price.
 */
package com.drametia.atom.transfer.listing.model;

/** Material row with the market price of a price period. */
public class ExtendMaterialDataModel extends MaterialDataModel {
	private double marketPrice;
	private String source;

	public double getMarketPrice() {
		return marketPrice;
	}

	public void setMarketPrice(double marketPrice) {
		this.marketPrice = marketPrice;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

}
