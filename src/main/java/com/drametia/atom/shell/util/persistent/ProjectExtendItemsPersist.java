/*
 * Saves the project's extension properties as one JSON string handed to writeXML. On load it
 * parses that string and sets each key back on the project.
 */
package com.drametia.atom.shell.util.persistent;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.persistent.inf.AbstractPersist;

import java.io.File;
import java.io.IOException;

/** Saves the extension properties that plug-ins put on the project root, and puts them back on load. */
public class ProjectExtendItemsPersist extends AbstractPersist {

	@Override
	public String getFileName() {
		return "ExtendItems.xml";
	}

	@Override
	public void save(Project project, File folder) throws IOException {
		// Nothing is written when there are no extension properties.
		if (project == null || project.getExtendProps() == null) {
			return;
		}
		writeXML(project.getExtendProps().toJSONString(), folder);
	}

	@Override
	public Project load(Project project, File folder) throws IOException {
		Object saved = readXML(folder);
		// Anything but a string from readXML, or a null project, leaves the project untouched;
		// keys in the file overwrite same-named properties, and properties not in the file are not
		// removed here.
		if (project == null || !(saved instanceof String)) {
			return project;
		}
		JSONObject props = JSONObject.parseObject((String) saved);
		if (props == null) {
			return project;
		}
		for (String key : props.keySet()) {
			project.setExtendProp(key, props.get(key));
		}
		return project;
	}
}
