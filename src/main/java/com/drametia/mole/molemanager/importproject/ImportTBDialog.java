/*
 * Imports a TB bid file into a newly created project. The dialog area holds an ImportComposite
 * with the control-price button suppressed, and the composite is preset to the XM17 cost quota and
 * a fixed city. On OK, validate fills the shared pdm field and checks the entries, the composite
 * creates the project, and importTbFile opens a ProjectHelper registered with
 * ProjectHelperManager. That helper is checked with TbUtil.canImportFile and then passed to
 * importTBFile, which imports and saves inside a progress dialog. Error paths that report through
 * the errors list close the helper and remove it from the manager. Once the project exists, the
 * dialog closes whatever the import outcome, and pdm is cleared on failure.
 */
package com.drametia.mole.molemanager.importproject;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.tb.util.TbUtil;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ImportTBDialog extends CommonDialog {

	private String filePath;

	private ImportComposite importComposite;

	private ProjectDataModel pdm;

	public ImportTBDialog(Shell parentShell, String filePath) {
		super(parentShell);
		this.filePath = filePath;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		cmpContainer.setLayout(new FillLayout());

		// The empty override keeps the parent composite from adding its control-price button to
		// this dialog.
		importComposite = new ImportComposite(cmpContainer, filePath, SWT.NONE) {
			@Override
			protected void createCtrlPriceButton(Composite cmpContainer) {
				// TB投标清单没有招标控制价
			}
		};

		importComposite.autoLocateCostQuota(ImportComposite.CostQuotaNameEnum.XM17.getName());
		importComposite.setCity("厦门");
		return cmpContainer;
	}

	@Override
	protected void okPressed() {
		// validate must run first: it is what fills pdm, and createNewProject and the import both
		// read that field.
		if (!validate()) {
			return;
		}
		// 创建项目
		if (!importComposite.createNewProject(pdm)) {
			return;
		}
		pdm.setMateDBName(pdm.getMateDBName());
		// A failed import still falls through to super.okPressed, so the dialog closes either way.
		// Only pdm being null records the failure.
		if (!importTbFile(pdm)) {
			pdm = null;
		}
		super.okPressed();
	}

	/**
	 * Returns true only when canImportFile accepts the file and importTBFile returns an empty
	 * error list. A refused file returns false with no message here. An IOException or
	 * BusinessException from initProject shows its message and returns false.
	 */
	private boolean importTbFile(ProjectDataModel pdm) {
		ProjectHelper helper = new ProjectHelper(pdm);
		ProjectHelperManager.getInstance().addProjectHelper(helper);
		try {

			Project project = helper.initProject(false);
			if (TbUtil.canImportFile(project, filePath) == false) {
				helper.close();
				ProjectHelperManager.getInstance().removeProjectHelper(pdm);
				return false;
			}
			List<String> errors = importTBFile(pdm, helper, project);
			if (CollectionUtil.isEmpty(errors)) {
				return true;
			} else {
				helper.close();
				ProjectHelperManager.getInstance().removeProjectHelper(pdm);
				// Only the first error is shown: for a list of two messages, just the first
				// reaches the user.
				DialogAssistant.openInfomation(errors.get(0));
			}
		} catch (IOException e) {
			DialogAssistant.openInfomation(e.getLocalizedMessage());
		} catch (BusinessException e) {
			DialogAssistant.openInfomation(e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * Runs the import inside a ProgressDialog, passing true and false as the first two run
	 * arguments, and collects problems in a shared list. The import errors are checked before
	 * saving, so a failed import is never saved. On a clean import, saveZBFile also closes and
	 * deregisters the helper.
	 */
	public List<String> importTBFile(final ProjectDataModel pdm, final ProjectHelper helper, final Project project) {
		final List<String> errors = new ArrayList<String>(1);
		ProgressDialog dialog = new ProgressDialog(getShell(), "导入TB投标文件");

		try {
			// The config is built here, before the runnable starts, so the checkbox state on the
			// composite is read before the work begins.
			final ConvertConfig config = getConfig();

			dialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("导入TB招标文件中…", IProgressMonitor.UNKNOWN);
					TbUtil.importTBFile(filePath, project, config, errors);
					if (!errors.isEmpty()) {
						monitor.done();
						return;
					}
					saveZBFile(pdm, helper, errors);
					monitor.subTask("保存招标文件");
					monitor.done();
				}

			});
		} catch (InvocationTargetException e) {
			// An InvocationTargetException carries whatever the runnable threw. The generic
			// message is added so the caller sees a non-empty list.
			e.printStackTrace();
			errors.add("导入TB投标文件失败");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return errors;

	}

	/**
	 * Auto save is on and audit import is off in every case. Only the sub-code setting follows the
	 * composite's auto-listing-code checkbox.
	 */
	private ConvertConfig getConfig() {
		ConvertConfig convertConfig = new ConvertConfig();
		convertConfig.setAutoSetSubCode(importComposite.isAutoListingCode());
		convertConfig.setAuotoSave(true);
		convertConfig.setAuditImport(false);
		return convertConfig;
	}

	/**
	 * 保存招标文件
	 *
	 * @param errors
	 */
	public void saveZBFile(final ProjectDataModel pdm, final ProjectHelper helper, List<String> errors) {
		// Returns at once if earlier steps already reported errors. Quantities are recalculated
		// before calc so the totals use fresh quantities.
		if (!CollectionUtil.isEmpty(errors)) {
			return;
		}
		if (helper.getProject() != null) {
			helper.getProject().reCalcAllQty();
			helper.getProject().calc();
		}
		try {
			helper.save(false);
		} catch (IOException e) {
			errors.add("TB文件保存失败");
			return;
		} catch (BusinessException e) {
			errors.add("TB文件保存失败");
			return;
		} finally {
			helper.close();
			ProjectHelperManager.getInstance().removeProjectHelper(pdm);
		}
	}

	/**
	 * The checks run in a fixed order: file name, then fee, then project-info completeness.
	 * fillPdm runs only after the first two pass. A null or empty message from
	 * checkPrjInfoIntegrality counts as complete.
	 */
	private boolean validate() {
		if (importComposite.checkFileName()) {
			if (importComposite.checkFxfee()) {
				pdm = importComposite.fillPdm();
				String msg = importComposite.checkPrjInfoIntegrality(pdm);
				if (!StringUtil.isStringEmptyOrNull(msg)) {
					DialogAssistant.openInfomation(msg);
					return false;
				}
				return true;
			}
		}
		return false;
	}

	@Override
	protected Point getInitialSize() {
		Point point = super.getInitialSize();
		// Keeps the initial width at no less than 400 pixels: a computed 320 becomes 400, while
		// 520 stays 520.
		point.x = point.x < 400 ? 400 : point.x;
		return point;
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("导入TB投标清单");
		super.configureShell(newShell);
	}
}
