/*
 * Hands out one shared manager, which on each call builds a project persistent for a working
 * folder. Its parts are the project XML, the survey XML and the plug-in parts, in that order. The
 * version argument is not consulted.
 */
package com.drametia.mole.persistent.inf;

import com.drametia.mole.persistent.project.common.persist.ProjectExtendPersist;
import com.drametia.mole.persistent.project.persist.ProjectPersist;
import com.drametia.mole.persistent.project.persist.ProjectSurveyPersist;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Gives the persistent that saves and loads a project of a file version in a working folder. */
public class ProjectPersistentManager {
	private static ProjectPersistentManager manager = new ProjectPersistentManager();

	public static ProjectPersistentManager getManager() {
		return manager;
	}

	/**
	 * The system persistent of the version; args are the working folder and whether parts are
	 * saved in parallel threads.
	 */
	public AbstractProjectPersistent getSystemPersistent(String ver, Object... args) {
		// A missing or non-File first argument throws. The thread flag is true only when the
		// second argument is Boolean.TRUE, so a missing second argument, or any other value, means
		// false.
		if (args == null || args.length == 0 || !(args[0] instanceof File)) {
			throw new IllegalArgumentException("缺少工程工作目录");
		}
		File folder = (File) args[0];
		boolean startThread = args.length > 1 && Boolean.TRUE.equals(args[1]);
		return new AbstractProjectPersistent(folder, startThread) {
			@Override
			protected List<AbstractPersist> createPersists() {
				// ProjectPersist.load builds the project from its XML and ignores the project it
				// is given, while the survey and extend persists fill a given project, so the
				// builder comes first.
				List<AbstractPersist> persists = new ArrayList<AbstractPersist>();
				persists.add(new ProjectPersist());
				persists.add(new ProjectSurveyPersist());
				persists.add(new ProjectExtendPersist());
				return persists;
			}
		};
	}
}
