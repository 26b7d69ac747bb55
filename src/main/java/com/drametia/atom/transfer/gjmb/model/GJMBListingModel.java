/*
 * Plain bean holding two string values, lb and listingNo, each read and written only through its
 * own getter and setter, with no checks.
 */
package com.drametia.atom.transfer.gjmb.model;

/** Listing of a component template category. */
public class GJMBListingModel {
	private String lb;
	private String listingNo;

	public String getLb() {
		return lb;
	}

	public void setLb(String lb) {
		this.lb = lb;
	}

	public String getListingNo() {
		return listingNo;
	}

	public void setListingNo(String listingNo) {
		this.listingNo = listingNo;
	}

}
