/*
 * Dialog that imports an .sl file into a new project and exposes the resulting ProjectDataModel
 * through getPdm. okPressed validates the form, fills the model, creates the project, converts the
 * file with options read from ImportSLComposite, and refreshes the workbench only when the
 * conversion succeeds. Validation or creation failures keep the dialog open. A failed conversion
 * still closes it, with pdm cleared.
 */
package com.drametia.mole.molemanager.importproject;

import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.shell.ui.action.WorkbenchMutualUtil;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.ss.util.ImportOperation;
import com.drametia.mole.trans.util.ConvertConfig;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ImportSLDialog  extends CommonDialog {
	private String filePath;
	/**
	 * Cleared to null after a failed check, creation or import, so a non-null getPdm after closing
	 * means the import succeeded.
	 */
	private ProjectDataModel pdm;
	private ImportOperation operation;
	private ImportSLComposite importComposite;

	public ProjectDataModel getPdm() {
		return pdm;
	}

	public ImportSLDialog(Shell parentShell, String filePath) {
		super(parentShell);
		this.filePath = filePath;
		operation = new ImportOperation();
	}


	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		
		cmpContainer.setLayout(new FillLayout());

		importComposite = new ImportSLComposite(cmpContainer, filePath, SWT.NONE);
		
		return cmpContainer;
	}

	@Override
	protected void okPressed() {
		// The dialog stays open when either check fails.
		if(!importComposite.checkFileName() || !importComposite.checkFxfee()) return;
		
		pdm = importComposite.fillPdm();
		
		// Captured before project creation and restored afterwards, so conversion uses the form's
		// material database name.
		String mateDBName = pdm.getMateDBName();
		String msg = importComposite.checkPrjInfoIntegrality(pdm);
		if (msg.length() > 0) {
			DialogAssistant.openInfomation(msg);
			pdm = null;
			return;
		}
		
		// Creation failure clears pdm and keeps the dialog open.
		if(!importComposite.createNewProject(pdm)) {
			pdm = null;
			return;
		}
		
		pdm.setMateDBName(mateDBName);
		// Unlike the earlier failures, a failed conversion falls through to super.okPressed and
		// closes the dialog with pdm null.
		if(!importSLFile(pdm)){
			pdm = null;
		}else{
			WorkbenchMutualUtil.refreshFile(pdm, ApplicationInfo.ApplicationType);
		}

		super.okPressed();
		
	}

	@Override
	protected Point getInitialSize() {
		Point point = super.getInitialSize();
		// Minimum width 400: 350 becomes 400, while 600 stays 600.
		point.x = point.x < 400 ? 400 : point.x;
		return point;
	}

	private boolean importSLFile(ProjectDataModel pdm){
		ConvertConfig config = new ConvertConfig();
		config.setAutoSetSubCode(importComposite.isAutoListingCode());
		// Auto-save is always on; the other options come from the form's check boxes and quota
		// combo.
		config.setAuotoSave(true);
		config.setSpecialQDBName(importComposite.getSpecialQuotaDBSpec());
		config.setAutoQuotaApply(importComposite.isAutoQuotaApply());
		config.setAuotoConcreteAdj(importComposite.isAutoConcreteAdjust());
		return operation.importSLFile(pdm, config, filePath);
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("导入示例算量文件");
		super.configureShell(newShell);
	}
}
