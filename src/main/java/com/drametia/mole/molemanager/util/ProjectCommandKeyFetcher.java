/*
 * Supplies the currently active project as the command key, so command handling is grouped per
 * open project.
 */
package com.drametia.mole.molemanager.util;

import com.drametia.basic.ui.command.ICommandKeyFetcher;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

public class ProjectCommandKeyFetcher implements ICommandKeyFetcher {
	public ProjectCommandKeyFetcher() {

	}

	@Override
	public Object getCommandKey() {
		return ProjectHelperManager.getInstance().getActiveProject();
	}
}
