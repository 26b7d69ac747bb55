/*
 * Bean holding a group's id, name and unit as strings; all start null, and nothing here enforces
 * that ids are unique.
 */
package com.drametia.atom.transfer.jjzb.model;

/** Indicator group of a sheet. */
public class JJZBGrpModel {
	private String id;
	private String name;
	private String unit;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

}
