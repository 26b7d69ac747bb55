/*
 * Node of a tree of structure levels; each node holds its own sub-levels.
 */
package com.drametia.mole.bid.check.project;

import java.util.ArrayList;
import java.util.List;

/** The name (and discipline as extra) of a project, unit project or sub-item level of a bid file, with its sub-levels. */
public class StructDescrp {
	private String name;
	private String extra;
	/**
	 * Starts empty. setChildren stores the given list, null included, and addChild recreates a
	 * list in that case.
	 */
	private List<StructDescrp> children = new ArrayList<StructDescrp>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public List<StructDescrp> getChildren() {
		return children;
	}

	public void setChildren(List<StructDescrp> children) {
		this.children = children;
	}

	public void addChild(StructDescrp child) {
		if (children == null) {
			children = new ArrayList<StructDescrp>();
		}
		children.add(child);
	}
}
