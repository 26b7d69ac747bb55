/*
 * Shows a dialog for importing an exchange file into a new project. It wraps an ImportSSComposite
 * built for the given file path. OK runs the composite's checks in order, and any failure leaves
 * the dialog open. It then creates the project, imports the file through ImportOperation and
 * refreshes the workbench before closing.
 */
package com.drametia.mole.molemanager.importproject;

import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.shell.ui.action.WorkbenchMutualUtil;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.ss.util.ImportOperation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 导入爽算交换文件的对话框。
 * 
 */
public class ImportSSDialog extends CommonDialog {
	private String filePath;
	
	private ImportSSComposite importComposite;
	private ImportOperation operation;
	
	public ImportSSDialog(Shell parentShell, String filePath) {
		super(parentShell);
		
		this.filePath = filePath;
		operation = new ImportOperation();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		cmpContainer.setLayout(new FillLayout());
		importComposite = new ImportSSComposite(cmpContainer, filePath, SWT.NONE);
		
		return cmpContainer;
	}
	
	@Override
	protected void okPressed() {		
		// Each check returns early without calling super.okPressed, so a failed check keeps the
		// dialog open with its input intact.
		if (!importComposite.checkFileName()) {
			return;
		}
		
		if (!importComposite.checkFxfee()) {
			return;
		}
		
		ProjectDataModel pdm = importComposite.fillPdm();
		// The name is captured before createNewProject and written back after it, so the import
		// uses the value read from the form.
		String mateDBName = pdm.getMateDBName();
		String msg = importComposite.checkPrjInfoIntegrality(pdm);
		if (msg.length() > 0) {
			DialogAssistant.openInfomation(msg);
			return;
		}
		
		if (!importComposite.createNewProject(pdm)) {
			return;
		}
		
		pdm.setMateDBName(mateDBName);
		
		operation.importSSFile(pdm, filePath, importComposite.isAutoListingCode());
		
		WorkbenchMutualUtil.refreshFile(pdm, ApplicationInfo.ApplicationType);
		
		super.okPressed();
	}
	
	@Override
	protected Point getInitialSize() {
		Point point = super.getInitialSize();
		
		// Only the width is clamped: a computed size of 320 wide becomes 400, while 520 stays 520.
		point.x = point.x < 400 ? 400 : point.x;
		
		return point;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("导入爽算交换文件");
		
		super.configureShell(newShell);
	}
	
}
