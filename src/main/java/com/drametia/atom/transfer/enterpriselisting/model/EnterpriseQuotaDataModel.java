/*
 * Plain holder of one enterprise quota: a long id, number, name, unit and spec text. It has no
 * logic and no link field to a listing.
 */
package com.drametia.atom.transfer.enterpriselisting.model;

/** Quota of an enterprise listing. */
public class EnterpriseQuotaDataModel {
	private long id;
	private String number;
	private String name;
	private String unit;
	private String spec;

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

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

}
