/*
 * Plain bean for one parsed feature. Listing.setFeatures with rebuild fills name and value from
 * "name:value" text, and setFeatureList turns them back into text; code stays 0 unless set.
 */
package com.drametia.atom.cost.business.listing;

/** One feature line of a listing item: the feature's code, name and described value. */
public class ListingFeature {

	private int code;

	private String name;

	private String value;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
