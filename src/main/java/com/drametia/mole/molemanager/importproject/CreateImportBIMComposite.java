/*
 * Panel for creating a project from a BIM file. It sizes itself to fill its parent, presets the
 * inherited form's cost quota and city, and supplies no control-price or auto-listing button.
 * setFilePath derives the project name from the file name. importProject first creates the new
 * project and only then passes the stored path and the auto-listing flag to ImportOperation.
 */
package com.drametia.mole.molemanager.importproject;

import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.ss.util.ImportOperation;

import java.io.File;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * 创建导入BIM panel
 */
public class CreateImportBIMComposite extends ImportComposite implements IImportComposite {
	/**
	 * One importer, created in the constructor and reused by every importProject call.
	 */
	private ImportOperation operation;

	public CreateImportBIMComposite(Composite parent, String filePath, int style) {
		super(parent, filePath, style);
		GridLayoutFactory.fillDefaults().extendedMargins(0,0,5,0).applyTo(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
		operation = new ImportOperation();
		
		autoLocateCostQuota(ImportComposite.CostQuotaNameEnum.XM17.getName());
		setCity("厦门");
	}

	protected void createCtrlPriceButton(Composite cmpContainer) {
		
	}
	@Override
	public Button createAutoListingButton(Composite cmpContainer) {
		return null;
	}

	@Override
	public void setFilePath(String filePath) {
		// The path is stored even when it is null or names a missing file, so a later
		// importProject still uses it. In those cases only the name fields are left as they were.
		super.filePath = filePath;
		if (filePath == null)
			return;

		File file = new File(filePath);
		if (!file.exists())
			return;

		String name = file.getName();
		// Only the last extension is stripped: "tower.v2.bqe" becomes "tower.v2", and a name with
		// no dot is kept whole.
		int pos = name.lastIndexOf('.');
		if (pos >= 0) {
			name = name.substring(0, pos);
		}

		this.setPrjName(name);

		txtFileName.setText(name);
		txtFileName.selectAll();
	}

	@Override
	public boolean importProject(ProjectDataModel projectDataModel) {
		// When project creation fails, the file is not imported and false is returned.
		if (!createNewProject(projectDataModel)) {
			return false;
		}
		return operation.importBIMFile(projectDataModel, isAutoListingCode(), filePath);
	}

}
