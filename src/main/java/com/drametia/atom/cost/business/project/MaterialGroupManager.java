/*
 * Holds material groups under their names in insertion order, so getGroups iterates them in the
 * order they were first put; putting a name again replaces its group but keeps its place.
 */
package com.drametia.atom.cost.business.project;

import java.util.LinkedHashMap;
import java.util.Map;

import com.drametia.atom.cost.business.materialgroup.MaterialGroup;

/** The material groupings of a project, by name, used to print the material table by group. */
public class MaterialGroupManager {

	private Map<String, MaterialGroup> groups = new LinkedHashMap<String, MaterialGroup>();

	public MaterialGroup getMaterialGroup(String name) {
		return groups.get(name);
	}

	public void putMaterialGroup(String name, MaterialGroup group) {
		groups.put(name, group);
	}

	public Map<String, MaterialGroup> getGroups() {
		return groups;
	}
}
