/*
 * Keeps, per project, the material library target built from its materialSourceKey setting, plus
 * the target of the last registered project as the one in use. regDestFrom both stores a project's
 * target and switches to it. unregDestFrom drops the entry and clears the one in use only when it
 * was that project's. current falls back to MateDest.defaultDest() when nothing is in use.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.transfer.setting.MateDest;

import java.util.Map;
import java.util.WeakHashMap;

/** The material library a project takes its materials from (project setting materialSourceKey), and the one in use. */
public class MateDestUtil {

	public static final String SOURCE_KEY_PARAM = "materialSourceKey";

	/**
	 * Weak keys let an entry go once its project is no longer referenced elsewhere, even without
	 * unregDestFrom.
	 */
	private static final Map<Project, MateDest> DESTS = new WeakHashMap<Project, MateDest>();

	/**
	 * The target of the last registered project; once cleared, it is not switched back to another
	 * registered project.
	 */
	private static MateDest current;

	/** A library target made from the project's setting (the default library when it has none). */
	public static MateDest createDestFrom(Project project) {
		String key = project == null || project.getProjectParam() == null ? null
				: project.getProjectParam().getStringParam(SOURCE_KEY_PARAM);
		return MateDest.drawDest(key == null ? null : new MateDest(key));
	}

	/** Registers the project's library target and makes it the one in use. */
	public static synchronized void regDestFrom(Project project) {
		MateDest dest = createDestFrom(project);
		DESTS.put(project, dest);
		current = dest;
	}

	public static synchronized void unregDestFrom(Project project) {
		MateDest dest = DESTS.remove(project);
		if (dest != null && dest == current) {
			current = null;
		}
	}

	/** The registered library target of the project, or one made from its setting. */
	public static synchronized MateDest getMateDestFrom(Project project) {
		MateDest dest = DESTS.get(project);
		// A target made here is not stored, so each call for an unregistered project builds a new
		// one.
		return dest != null ? dest : createDestFrom(project);
	}

	/** The library target in use, limited to one source (S system, C user, A both). */
	public static synchronized MateDest current(char sourceType) {
		MateDest dest = current == null ? MateDest.defaultDest() : current;
		return dest.castTypeTo(sourceType);
	}
}
