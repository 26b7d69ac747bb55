/*
 * Minimal bean holding a sheet's id and name as strings, both null until set.
 */
package com.drametia.atom.transfer.jjzb.model;

/** Economic indicator sheet (经济指标表). */
public class JJZBModel {
	private String id;
	private String name;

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

}
