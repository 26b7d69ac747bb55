/*
 * Panel for creating a project from an .sl file, built on the SL import form with its
 * quota-library combo and option check boxes. setFilePath stores the path and fills the project
 * name from the file name without its extension. importProject creates the new project first, then
 * converts the file with a ConvertConfig built from the form's current selections.
 */
package com.drametia.mole.molemanager.importproject;

import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.ss.util.ImportOperation;
import com.drametia.mole.trans.util.ConvertConfig;

import java.io.File;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.widgets.Composite;

public class CreateImportSLComposite extends ImportSLComposite implements IImportComposite {
	private ImportOperation operation;
	
	public CreateImportSLComposite(Composite parent, String filePath, int style) {
		super(parent, filePath, style);
		GridLayoutFactory.fillDefaults().extendedMargins(0,0,5,0).applyTo(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
		operation = new ImportOperation();
	}
	
	@Override
	protected String getText() {
		// Gives the same notice as the parent form, with the line break placed at a different
		// point.
		return "如果定额库中没有该定额，则识别为补充定额。" +
				"如果示例算量文件中包含未购买专业定额，未购买\r\n" +
				"专业定额超过20条后将识别为补充定额。";
	}

	@Override
	public void setFilePath(String filePath) {
		// The path is kept even when null or missing; only the name update is skipped then.
		super.filePath = filePath;
		if (filePath == null)
			return;
		
		File file = new File(filePath);
		if (!file.exists())
			return;
		
		String name = file.getName();
		int pos = name.lastIndexOf('.');
		if (pos >= 0)
		{
			name = name.substring(0, pos);
		}
		
		this.setPrjName(name);

		txtFileName.setText(name);
		txtFileName.selectAll();
	}

	@Override
	public boolean importProject(ProjectDataModel projectDataModel) {
		// A failed project creation stops here, so no conversion runs and false is returned.
		if(!createNewProject(projectDataModel)){
			return false;
		}
		// Every option is read from the check boxes at the moment of import; auto-save is always
		// switched on.
		ConvertConfig config = new ConvertConfig();
		config.setAutoSetSubCode(isAutoListingCode());
		config.setAuotoSave(true);
		config.setSpecialQDBName(getSpecialQuotaDBSpec());
		config.setAutoQuotaApply(isAutoQuotaApply());
		config.setAuotoConcreteAdj(isAutoConcreteAdjust());
		return operation.importSLFile(projectDataModel, config, filePath);
	}
}
