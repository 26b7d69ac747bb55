/*
 * Panel for creating a project from an .ss or .ss2 file. Setting a path fills the project name
 * from the file name and re-reads the file so that its listing attribute can preselect a cost
 * quota. importProject creates the new project and then imports the file through ImportOperation
 * with the auto-listing flag.
 */
package com.drametia.mole.molemanager.importproject;

import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.ss.util.ImportOperation;

import java.io.File;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.widgets.Composite;

public class CreateImportSSComposite extends ImportSSComposite implements IImportComposite{
	private ImportOperation operation;
	
	public CreateImportSSComposite(Composite parent, String filePath, int style) {
		super(parent, filePath, style);
		GridLayoutFactory.fillDefaults().extendedMargins(0,0,5,0).applyTo(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
		operation = new ImportOperation();
	}
	
	@Override
	public void setFilePath(String filePath) {
		// Stored before the checks, so a null or missing path still reaches importProject.
		super.filePath = filePath;
		if(filePath == null)
			return;
		
		File file = new File(filePath);
		if(!file.exists())
			return;
		String name = file.getName();
		int pos = name.lastIndexOf('.');
		if (pos >= 0) {
			name = name.substring(0, pos);
		}
		
		txtFileName.setText(name);
		txtFileName.selectAll();
		
		this.setPrjName(name);
		// This runs here as well as in the parent constructor because the factory builds this
		// panel with a null path, so the real file first becomes known at this point.
		readSSFileInfo(filePath);
	}

	@Override
	public boolean importProject(ProjectDataModel projectDataModel) {
		// No import is attempted when project creation fails.
		if(!createNewProject(projectDataModel)){
			return false;
		}
		return operation.importSSFile(projectDataModel, filePath, isAutoListingCode());
	}
}
