package com.drametia.mole.molemanager.filemanage.action;

/**
 * This creates a project at filePath using the same flow as NewProjectAction.
 */
public class NewProjectByProjectPathAction extends NewProjectAction {

	/**
	 * Creates a new instance of NewProjectByProjectPathAction.
	 *
	 * @param filePath
	 * @param projectPath
	 */
	public NewProjectByProjectPathAction(String filePath,String projectPath) {
		super(filePath);
	}

}
