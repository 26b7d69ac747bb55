/*
 * Bean of four independent strings (name, synParam, featureType and type), each exposed by a
 * getter and setter, with no validation and no default beyond null.
 */
package com.drametia.atom.transfer.jjzb.model;

/** Project characteristic of an indicator sheet. */
public class JJZBFeatureModel {
	private String name;
	private String synParam;
	/**
	 * Kept apart from type; the two are set and read independently, and nothing here derives one
	 * from the other.
	 */
	private String featureType;
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSynParam() {
		return synParam;
	}

	public void setSynParam(String synParam) {
		this.synParam = synParam;
	}

	public String getFeatureType() {
		return featureType;
	}

	public void setFeatureType(String featureType) {
		this.featureType = featureType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
