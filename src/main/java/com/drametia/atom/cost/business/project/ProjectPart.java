/*
 * Holds, for each level below the project, its project description and the zbTempName. setSurvey
 * links the description back to this level as its owner, and getProject climbs to the tree's root
 * to reach the project.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.cost.business.project.extend.Survey;

/** A part of a project below the project (sub project, unit project, spec listing): its own description and tender template. */
public abstract class ProjectPart extends SurveyCostItem {

	private Survey survey;

	private String zbTempName;

	public Survey getSurvey() {
		return survey;
	}

	public void setSurvey(Survey survey) {
		this.survey = survey;
		if (survey != null) {
			survey.setOwner(this);
		}
	}

	public String getZbTempName() {
		return zbTempName;
	}

	public void setZbTempName(String zbTempName) {
		this.zbTempName = zbTempName;
	}

	/** The project at the root of the tree, or null outside a project. */
	protected Project getProject() {
		Object root = getRoot();
		return root instanceof Project ? (Project) root : null;
	}
}
