/*
 * Delegates to ProjectViewUtils; returns null when no detail view shows the active project.
 */
package com.drametia.atom.shell.frame.views;

/** Shortcut to the detail view of the active project. */
public class ProjectDetailViewUtil {

	public static ProjectDetailView getProjectDetailView() {
		return ProjectViewUtils.getActiveProjectDetailView();
	}
}
