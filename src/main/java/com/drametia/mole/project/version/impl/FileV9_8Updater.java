/*
 * Upgrades a project to version 9.8 by copying each unit project's numeric 发包面积 condition into the
 * survey item of the same name. The text is parsed to a double and written back through
 * String.valueOf into both the edit value and the value of that item. setArea picks which survey
 * receives it.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.text.ParseException;
import java.util.List;

/**
 * 文件版本更新
 * 
 */
public class FileV9_8Updater extends AbstractUpdater {

	private static final String VERSION = "9.8";

	/**
	 * 构造函数，构建版本更新器
	 */
	public FileV9_8Updater() {
		super(VERSION);
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		// No cost-quota check is made, so every project with unit projects is processed.
		List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
		if(CollectionUtil.isEmpty(unitProjects)) {
			return;
		}
		for(UnitProject unitProject : unitProjects) {
			Cond cond = unitProject.getCondSet().getCond("发包面积");
			if(cond == null) {
				continue;
			}
			String value = cond.getValue();
			// Blank or non-numeric values are skipped, so Double.valueOf below only sees text that
			// NumberUtil accepts.
			if(!NumberUtil.isDouble(value)) {
				continue;
			}
			// The round trip through double changes the text: "1200" is stored back as "1200.0".
			double area = Double.valueOf(value);
			setArea(unitProject, area, "发包面积");
		}
	}

	private void setArea(UnitProject unitProject, double area, String surveyItemName) {
		// For unit cost, the area goes into the first SpecListing's survey; without a SpecListing
		// nothing is set. The unit project survey is then recalculated. Otherwise the area
		// goes straight into the unit project survey.
		if(CostItemUtil.isUnitCost(unitProject)) {
			List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);
			if(CollectionUtil.isEmpty(speclistings)) {
				return;
			}
			SpecListing specListing = speclistings.get(0);
			setFBAreaSurvey(specListing.getSurvey(), area, surveyItemName);
			unitProject.getSurvey().calcSurvey();
		} else {
			setFBAreaSurvey(unitProject.getSurvey(), area, surveyItemName);
		}
	}

	/**
	 * A survey with no item of that name is left untouched.
	 */
	private void setFBAreaSurvey(Survey survey, double area, String surveyItemName) {
		SurveyItem item = survey.getItemByName(surveyItemName);
		if(item == null) {
			return;
		}
		item.setEditValue(String.valueOf(area));
		// setValue can throw NumberFormatException or the checked ParseException. Either is
		// printed and ignored, and the edit value set just above stays in place.
		try {
			item.setValue(String.valueOf(area));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
