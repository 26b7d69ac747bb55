/*
 * Decides whether a material belongs to a named group, first by its display code or code, then by
 * its type.
 */
package com.drametia.atom.cost.business.materialgroup;

import com.drametia.atom.cost.business.listing.Material;

import java.util.ArrayList;
import java.util.List;

/** A named group of materials for reports: materials by number (code_subCode) and by type. */
public class MaterialGroup {

	private String name;

	/**
	 * Each entry is compared with both getDispCode and getCode, so either form may be listed.
	 */
	private List<String> mateCodes = new ArrayList<String>();

	private List<String> rcjTypes = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getMateCodes() {
		return mateCodes;
	}

	public void setMateCodes(List<String> mateCodes) {
		this.mateCodes = mateCodes;
	}

	public List<String> getRcjTypes() {
		return rcjTypes;
	}

	public void setRcjTypes(List<String> rcjTypes) {
		this.rcjTypes = rcjTypes;
	}

	/** Whether the material is in the group by its number or its type. */
	public boolean isGroupMaterial(Material material) {
		if (material == null) {
			return false;
		}
		// The code test comes first. With mateCodes ["0401_2"] and rcjTypes ["J"], a material
		// shown as "0401_2" is in the group whatever its type, and so is every material of type
		// "J". Types are compared as exact, case-sensitive strings.
		if (mateCodes != null && (mateCodes.contains(material.getDispCode()) || mateCodes.contains(material.getCode()))) {
			return true;
		}
		return rcjTypes != null && material.getRCJType() != null && rcjTypes.contains(material.getRCJType());
	}
}
