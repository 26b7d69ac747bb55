/*
 * Calls the extension factory makes on each import panel: path, project model, completeness and
 * import.
 */
package com.drametia.mole.molemanager.importproject;

import com.drametia.atom.transfer.project.model.ProjectDataModel;

public interface IImportComposite {
	public void setFilePath(String filePath);
	public ProjectDataModel getPdm();
	public boolean canComplete();
	public boolean importProject(ProjectDataModel pdm);
}
