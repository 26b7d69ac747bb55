/*
 * A plain id and name pair; the id is a long that stays 0 until it is set.
 */
package com.drametia.mole.reportctrl.model;

/** The id and name of a project level (unit project, sub-item) a report row belongs to. */
public class Layer {
	private long id;
	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
