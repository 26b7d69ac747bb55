/*
 * Writes the project's survey to Survey.xml, and on load sets the survey read from that file on
 * the given project.
 */
package com.drametia.mole.persistent.project.persist;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.mole.persistent.inf.AbstractPersist;

import java.io.File;
import java.io.IOException;

/** Saves the project survey as Survey.xml. */
public class ProjectSurveyPersist extends AbstractPersist {
	public static final String FILE_NAME = "Survey.xml";

	@Override
	public String getFileName() {
		return FILE_NAME;
	}

	@Override
	public void save(Project project, File folder) throws IOException {
		// A project without a survey writes no file, so a later load may find none.
		if (project.getSurvey() != null) {
			writeXML(project.getSurvey(), folder);
		}
	}

	@Override
	public Project load(Project project, File folder) throws IOException {
		Object obj = readXML(folder);
		// A result that is not a Survey, or a null project, leaves the project unchanged. The same
		// object is returned, not a copy.
		if (obj instanceof Survey && project != null) {
			project.setSurvey((Survey) obj);
		}
		return project;
	}
}
