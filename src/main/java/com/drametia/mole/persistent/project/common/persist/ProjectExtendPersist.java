/*
 * Keeps a static registry of persist classes, filled by addPersist, and saves or loads them all as
 * one part. Each save or load makes fresh instances through their no-argument constructors and
 * runs them in registration order. On load, each persist receives the project returned by the one
 * before it.
 */
package com.drametia.mole.persistent.project.common.persist;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.persistent.inf.AbstractPersist;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Saves and loads the project parts that plug-ins register, each with its own persist. */
public class ProjectExtendPersist extends AbstractPersist {
	/**
	 * The list is shared by all instances and is not synchronized. The order of registration is
	 * the order of save and load.
	 */
	private static List<Class<? extends AbstractPersist>> persistClasses = new ArrayList<Class<? extends AbstractPersist>>();

	public static void addPersist(Class<? extends AbstractPersist> persistClass) {
		// null and a class already registered are ignored, so a class registered twice still runs
		// only once.
		if (persistClass != null && !persistClasses.contains(persistClass)) {
			persistClasses.add(persistClass);
		}
	}

	public static List<AbstractPersist> createPersists() {
		List<AbstractPersist> persists = new ArrayList<AbstractPersist>();
		for (Class<? extends AbstractPersist> persistClass : persistClasses) {
			try {
				persists.add(persistClass.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				// A registered class without an accessible no-argument constructor makes every
				// save and load fail with this exception.
				throw new IllegalStateException("无法创建持久化类" + persistClass.getName(), e);
			}
		}
		return persists;
	}

	@Override
	public String getFileName() {
		return "Extend";
	}

	@Override
	public void save(Project project, File folder) throws IOException {
		for (AbstractPersist persist : createPersists()) {
			persist.save(project, folder);
		}
	}

	@Override
	public Project load(Project project, File folder) throws IOException {
		Project result = project;
		for (AbstractPersist persist : createPersists()) {
			result = persist.load(result, folder);
		}
		return result;
	}
}
