/*
 * Workbench action that reopens a recently used file by passing its stored path to OpenFileAction.
 */
package com.drametia.mole.molemanager.filemanage.action;

import com.drametia.mole.molemanager.ui.action.OpenFileAction;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class OpenRecentFileAction extends Action implements
		ActionFactory.IWorkbenchAction {
	private String path;
	@SuppressWarnings("unused")
	private int type;

	public OpenRecentFileAction(String path, int type) {
		this.path = path;
		this.type = type;
	}

	@Override
	public void run() {
		// The stored type is not passed on; the path is opened with the fixed arguments false, 0,
		// true.
		new OpenFileAction(path, false, 0,true).run();

	}

	public void dispose() {

	}

}
