/*
 * Writes the project object to Project.xml in the working folder and reads it back as a new
 * project, ignoring the project passed to load.
 */
package com.drametia.mole.persistent.project.persist;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.persistent.inf.AbstractPersist;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;

/** Saves the project itself, without its survey, as Project.xml. */
public class ProjectPersist extends AbstractPersist {
	public static final String FILE_NAME = "Project.xml";

	@Override
	public String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected XStream getXStream() {
		XStream xs = super.getXStream();
		// The survey is left out because ProjectSurveyPersist writes it to Survey.xml, so a loaded
		// project has no survey until that persist sets it.
		xs.omitField(Project.class, "survey");
		return xs;
	}

	@Override
	public void save(Project project, File folder) throws IOException {
		writeXML(project, folder);
	}

	@Override
	public Project load(Project project, File folder) throws IOException {
		Object obj = readXML(folder);
		// Anything other than a Project, including a null read, is reported as an IOException
		// rather than returned as a null project.
		if (!(obj instanceof Project)) {
			throw new IOException("工程文件中缺少工程数据");
		}
		return (Project) obj;
	}
}
