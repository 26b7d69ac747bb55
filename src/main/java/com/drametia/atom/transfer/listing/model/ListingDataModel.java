/*
 * Bean for a listing row holding id, number, name, unit, section code, definition and a set of
 * work-content tuples, with a Clone method that copies every field into a new instance.
 */
package com.drametia.atom.transfer.listing.model;

import com.drametia.support.tuple.Tuples;

/** Listing row of a listing library. */
public class ListingDataModel {
	private long id;
	private String number;
	private String name;
	private String unit;
	private String sectionCode;
	private String listingDef;
	private Tuples<String,Integer> listingWorkContentTuples;

	/**
	 * Shallow copy: the scalar fields are copied, but listingWorkContentTuples is the same
	 * reference, so changing its contents through the clone also changes the original. The
	 * capitalised name means it does not override Object.clone. Any new field must be added here
	 * too, or the copy will leave it at its default.
	 */
	public ListingDataModel Clone() {
		ListingDataModel model = new ListingDataModel();
		model.setId(id);
		model.setNumber(number);
		model.setName(name);
		model.setUnit(unit);
		model.setSectionCode(sectionCode);
		model.setListingDef(listingDef);
		model.setListingWorkContentTuples(listingWorkContentTuples);
		return model;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getSectionCode() {
		return sectionCode;
	}

	public void setSectionCode(String sectionCode) {
		this.sectionCode = sectionCode;
	}

	public String getListingDef() {
		return listingDef;
	}

	public void setListingDef(String listingDef) {
		this.listingDef = listingDef;
	}

	public Tuples<String,Integer> getListingWorkContentTuples() {
		return listingWorkContentTuples;
	}

	public void setListingWorkContentTuples(Tuples<String,Integer> listingWorkContentTuples) {
		this.listingWorkContentTuples = listingWorkContentTuples;
	}

}
