/*
 * Gives a sub project the project's price file lists (null outside a project) and adds up its unit
 * projects' AQWMSGF results.
 */
package com.drametia.atom.cost.business.project;

import java.util.List;

import com.drametia.atom.cost.business.project.extend.ISurvey;

/** A sub project (单项工程): a group of unit projects under the project. */
public class SubProject extends ProjectPart implements ISurvey {

	private int tag;

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public List<String> getMonList() {
		Project project = getProject();
		return project == null ? null : project.getMonList();
	}

	public List<String> getJxtbList() {
		Project project = getProject();
		return project == null ? null : project.getJxtbList();
	}

	/** The safety and civilised construction fee (安全文明施工费) of its unit projects. */
	public double getAQWMSGF() {
		double total = 0;
		for (UnitProject unit : getChildrenByClass(UnitProject.class)) {
			// A unit without an AQWMSGF result adds 0, so a sub project without units gives 0.
			total += unit.getAQWMSGF();
		}
		return total;
	}
}
