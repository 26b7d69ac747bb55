/*
 * Sets the project's survey item named by SURVEY_ITEM_NAME to a library name and, on request,
 * recalculates the project.
 */
package com.drametia.atom.shell.util.other;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;

/** Switches the material library (材料库) a project prices its materials from. */
public class MaterialChangeUtil {

	public static final String SURVEY_ITEM_NAME = "材料库";

	/**
	 * A null project or name does nothing; with recalc false the prices are not recomputed until
	 * something else calls calc.
	 */
	public static void changeMaterialSurveyItem(Project project, String mateDBName, boolean recalc) {
		if (project == null || mateDBName == null) {
			return;
		}
		SurveyUtil.setSurveyValue(project.getSurvey(), SURVEY_ITEM_NAME, mateDBName);
		if (recalc) {
			project.calc();
		}
	}
}
