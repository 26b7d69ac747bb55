/*
 * Plain holder of one enterprise listing: a long id, the listing definition text, its number,
 * name, section code and unit. It has no logic; the fields stay null or 0 until their setters are
 * called.
 */
package com.drametia.atom.transfer.enterpriselisting.model;

/** Listing of an enterprise listing library. */
public class EnterpriseListingDataModel {
	private long id;
	private String listingDef;
	private String number;
	private String name;
	private String sectionCode;
	private String unit;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getListingDef() {
		return listingDef;
	}

	public void setListingDef(String listingDef) {
		this.listingDef = listingDef;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSectionCode() {
		return sectionCode;
	}

	public void setSectionCode(String sectionCode) {
		this.sectionCode = sectionCode;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

}
