/*
 * A plain holder for a person's id and name, with no logic.
 */
package com.drametia.atom.cost.business.listing;

/** The person (name and lock serial number) who set a project's secrecy. */
public class SettingPerson {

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
