/*
 * Walks a project tree depth first from the Project, which becomes the root because its owner is
 * cleared, and sets each child's owner to its parent. Along the way each item with a survey
 * becomes that survey's owner, each survey item gets the survey as owner, and each cost item's
 * conditions get their condition set as owner.
 */
package com.drametia.atom.cost.extend.builder.util;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;

/** Restores the back references of a loaded project: owners of tree items, of survey items and of conditions. */
public class RefBuilder {

	public static void buildProjectRef(Project project) {
		if (project == null) {
			return;
		}
		project.setOwner(null);
		buildBaseItemRef(project, project);
	}

	public static void buildBaseItemRef(Project project, BaseItem item) {
		if (item == null) {
			return;
		}
		// An ISurvey item is cast to IScript here, so any item that has a survey must also be an
		// IScript.
		if (item instanceof ISurvey) {
			Survey survey = ((ISurvey) item).getSurvey();
			if (survey != null) {
				survey.setOwner((IScript) item);
				buildProjSurveyRef(survey);
			}
		}
		if (item instanceof CostItem) {
			buildCondSetRef(((CostItem) item).getCondSet());
		}
		// Each child's owner is set before recursing into it.
		for (BaseItem child : item.getChildren()) {
			child.setOwner(item);
			buildBaseItemRef(project, child);
		}
	}

	public static void buildProjSurveyRef(Survey survey) {
		if (survey == null) {
			return;
		}
		for (SurveyItem item : survey.getSurveyItems()) {
			item.setOwner(survey);
		}
	}

	private static void buildCondSetRef(CondSet condSet) {
		if (condSet == null) {
			return;
		}
		for (Cond cond : condSet.getCondList()) {
			cond.setCondOwner(condSet);
		}
	}
}
