/*
 * SurveyScript uses this type to find the children that carry a description when summing over
 * them.
 */
package com.drametia.atom.cost.business.project.extend;

/** A tree node that carries a project description (survey). */
public interface ISurvey {

	Survey getSurvey();

	void setSurvey(Survey survey);
}
