/*
 * Base for the per-part savers. A subclass names its file and implements save and load, using
 * writeXML and readXML, which place that file in the given folder and go through PersistentUtil
 * with the XStream from getXStream.
 */
package com.drametia.mole.persistent.inf;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;

/** Saves one part of a project as an XML file of the project's working folder, and loads it back. */
public abstract class AbstractPersist {

	/** The file of this part, relative to the working folder. */
	public abstract String getFileName();

	/** Writes this part of the project into the folder. */
	public abstract void save(Project project, File folder) throws IOException;

	/** Reads this part from the folder into the project (the first part creates it) and gives the project. */
	public abstract Project load(Project project, File folder) throws IOException;

	/**
	 * A new XStream on each call. Overriding this method changes the XStream used by both writeXML
	 * and readXML.
	 */
	protected XStream getXStream() {
		return PersistentUtil.getXStream();
	}

	protected File getFile(File folder) {
		return new File(folder, getFileName());
	}

	protected void writeXML(Object obj, File folder) throws IOException {
		PersistentUtil.saveToXML(getXStream(), obj, getFile(folder));
	}

	/** The object in this part's file, or null when the folder has no such file. */
	protected Object readXML(File folder) throws IOException {
		File file = getFile(folder);
		// isFile is false both for a directory and for a missing path, so either gives null rather
		// than an error.
		if (!file.isFile()) {
			return null;
		}
		return PersistentUtil.loadFromXML(getXStream(), file);
	}
}
