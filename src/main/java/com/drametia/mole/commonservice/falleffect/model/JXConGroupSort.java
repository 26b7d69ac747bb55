/*
 * Serializable bean that ties a name and a spec string to one JXConGroup, which in turn holds the
 * JXCondition list. Every field is null until its setter runs.
 */
package com.drametia.mole.commonservice.falleffect.model;

import java.io.Serializable;

/** A named sort of fall-effect conditions of one specialty, with its condition group. */
public class JXConGroupSort implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	private String spec;
	/**
	 * The conditions of this sort are reached one level down, through this group, not directly on
	 * the sort.
	 */
	private JXConGroup conGroup;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public JXConGroup getConGroup() {
		return conGroup;
	}

	public void setConGroup(JXConGroup conGroup) {
		this.conGroup = conGroup;
	}
}
