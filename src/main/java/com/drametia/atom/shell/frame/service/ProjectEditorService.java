/*
 * Returns the detail view's id, so projects open in ProjectDetailView.
 */
package com.drametia.atom.shell.frame.service;

import com.drametia.atom.shell.frame.views.ProjectDetailView;

/** The project shell's own answer: open projects are shown in the project detail view. */
public class ProjectEditorService implements IProjectEditorService {

	public String getProjectEditorID() {
		return ProjectDetailView.ID;
	}
}
