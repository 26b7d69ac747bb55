/*
 * Upgrades a project to file version 6.0 by replacing placeholder text. Date-type survey items
 * that are null or hold "- -" become empty strings. SurveyUtil.synZJAndZJZXRInfo is then applied
 * to the same survey. Investment item contents equal to "- -" are emptied, reached through the
 * project parameter's GCTZ manager, each GCTZ and its TZXM list.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.GCTZManager;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;

import java.text.ParseException;
import java.util.List;

public class FileV6_0Updater extends AbstractUpdater {
	private static final String VERSION = "6.0";

	public FileV6_0Updater() {
		super(VERSION);
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		Survey survey = project.getSurvey();
		updateSurveyDateField(survey);
		SurveyUtil.synZJAndZJZXRInfo(survey);
		udpateXMTZDateField(project);
	}

	// 日期类概况项为空或为"- -"时置为空串
	protected void updateSurveyDateField(Survey survey) {

		for (SurveyItem sItem : survey.getSurveyItems()) {
			// Only DATE items are touched; text and other item types keep their values, even "-
			// -".
			if (sItem.getClassType() != SurveyItem.ClassType.DATE)
				continue;
			String value = sItem.getValue();
			try {
				if (value == null) {
					sItem.setValue("");
				} else if ("- -".equals(value.trim())) {
					sItem.setValue("");
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	// 投资项目内容为"- -"时置为空串
	protected void udpateXMTZDateField(Project project) {
		ProjectParam tzProjectParam = project.getProjectParam();
		GCTZManager gcTZManager = tzProjectParam.getTzManager();
		// A project without a GCTZ manager has no investment items to clean, so nothing is done.
		if (gcTZManager == null) {
			return;
		}

		List<GCTZ> gcTZs = gcTZManager.getGctzs();
		if (CollectionUtil.isEmpty(gcTZs)) {
			return;
		}
		for (GCTZ gcTZ : gcTZs) {
			List<TZXM> tzxms = gcTZ.getTzxms();
			if (CollectionUtil.isEmpty(tzxms)) {
				continue;
			}
			for (TZXM tzxm : tzxms) {
				String tznr = tzxm.getTznr();
				// A null content is left null; only the exact "- -" placeholder, ignoring
				// surrounding spaces, is emptied.
				if (tznr != null && "- -".equals(tznr.trim())) {
					tzxm.setTznr("");
				}
			}
		}
	}
}
