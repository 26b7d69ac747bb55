/*
 * Creates a named SubProject whose survey is the system SubProjectSurvey.xml for the cost quota
 * name, or an empty Survey when that name is null or the file can't be read.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;

/** Builds a sub project (单项工程). */
public class SubProjectBuilder {

	public SubProject build(String name, String costQuotaName) {
		SubProject subProject = new SubProject();
		subProject.setName(name);
		Survey survey = getSystemSurvey(costQuotaName);
		subProject.setSurvey(survey == null ? new Survey() : survey);
		return subProject;
	}

	public Survey getSystemSurvey(String costQuotaName) {
		return SurveyUtil.getSystemSurvey("SubProjectSurvey.xml", costQuotaName);
	}
}
