/*
 * Dialog that imports a BIM file into a new project. createDialogArea builds an ImportComposite
 * with the control-price and auto-listing buttons removed and a preset cost quota and city.
 * okPressed validates the form, fills a ProjectDataModel, creates the project, runs the BIM
 * import, refreshes the workbench and closes. Any failed check before project creation returns
 * early and keeps the dialog open.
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 导入BIM文件对话框
 */
public class ImportBimDialog extends CommonDialog {
	private String filePath;
	private ImportComposite importComposite;
	private ImportOperation operation;

	public ImportBimDialog(Shell parentShell, String filePath) {
		super(parentShell);
		this.filePath = filePath;
		operation = new ImportOperation();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);

		cmpContainer.setLayout(new FillLayout());

		// The anonymous subclass drops the control-price and auto-listing buttons, matching
		// CreateImportBIMComposite.
		importComposite = new ImportComposite(cmpContainer, filePath, SWT.NONE) {

			protected void createCtrlPriceButton(Composite cmpContainer) {

			}

			@Override
			public Button createAutoListingButton(Composite cmpContainer) {
				return null;
			}

		};
		
		// Applied after construction so that these presets override whatever the form chose by
		// default.
		importComposite.autoLocateCostQuota(ImportComposite.CostQuotaNameEnum.XM17.getName());
		importComposite.setCity("厦门");
		return cmpContainer;
	}

	@Override
	protected void okPressed() {
		// A failed file-name or fee check keeps the dialog open with nothing created.
		if (!importComposite.checkFileName() || !importComposite.checkFxfee())
			return;

		ProjectDataModel pdm = importComposite.fillPdm();

		// The material database name is captured before project creation and written back
		// afterwards, so the import sees the value the form produced.
		String mateDBName = pdm.getMateDBName();
		String msg = importComposite.checkPrjInfoIntegrality(pdm);
		// Any non-empty message is shown and the dialog stays open so the user can correct the
		// fields.
		if (msg.length() > 0) {
			DialogAssistant.openInfomation(msg);
			return;
		}

		// construct a new databasefile
		if (!importComposite.createNewProject(pdm)) {
			// A failed creation leaves the dialog open and imports nothing.
			return;
		}

		pdm.setMateDBName(mateDBName);
		importFile(pdm);
		WorkbenchMutualUtil.refreshFile(pdm, ApplicationInfo.ApplicationType);

		super.okPressed();

	}
	
	private void importFile(ProjectDataModel pdm){
		operation.importBIMFile(pdm, importComposite.isAutoListingCode(), filePath);
	}

	@Override
	protected Point getInitialSize() {
		Point point = super.getInitialSize();
		// Enforces a minimum width of 400: 320 becomes 400, while 520 stays 520.
		point.x = point.x < 400 ? 400 : point.x;
		return point;
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("导入BIM文件");
		super.configureShell(newShell);
	}
}
