/*
 * Automatically imports an already opened Excel workbook into a newly created project. The dialog
 * holds an ImportComposite whose cost quota is preset from isXM and whose control-price area is
 * replaced by two checkboxes. On OK it checks the settings, creates the project, and imports the
 * workbook inside a progress dialog. The import uses the Drametia or the ChenXi action, chosen by
 * isDrametia. Errors are collected in a list and only the first is shown. saveFile recalculates
 * and saves the project only when that list is empty, then unregisters the ProjectHelper and
 * refreshes the workbench file. getPdm returns null after a failed import.
 */
package com.drametia.mole.molemanager.importproject;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.service.inf.IGjService;
import com.drametia.atom.shell.ui.action.WorkbenchMutualUtil;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.molemanager.importexcel.action.AbstractImportExcelAction;
import com.drametia.mole.molemanager.importexcel.action.ChenXiImportExcelAction;
import com.drametia.mole.molemanager.importexcel.action.DrametiaImportExcelAction;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 自动化导入excel表
 */
public class ImportExcelDialog extends CommonDialog {
	private String filePath;
	private ImportComposite importComposite;
	private ProjectDataModel pdm;
	/**
	 * When true, DrametiaImportExcelAction is used; otherwise ChenXiImportExcelAction.
	 */
	private boolean isDrametia;
	/**
	 * Workbook supplied by the caller and handed to whichever import action runs.
	 */
	private Workbook book;
	/**
	 * When true the XM17 cost quota is preselected instead of FJ17.
	 */
	private boolean isXM;
	
	/**
	 * 只识别含[]多级章节
	 */
	private Button btnCaptionType;
	/**
	 * 导入控制价
	 */
	private Button btnCtrl;

	public ImportExcelDialog(Shell parentShell, String filePath, Workbook book, boolean isDrametia, boolean isXM) {
		super(parentShell);
		this.filePath = filePath;
		this.book = book;
		this.isDrametia = isDrametia;
		this.isXM=isXM;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		cmpContainer.setLayout(new FillLayout());

		// The override replaces the parent's control-price button entirely. It adds two
		// checkboxes, both checked by default, which importExcelFile reads.
		importComposite = new ImportComposite(cmpContainer, filePath, SWT.NONE){
			@Override
			protected void createCtrlPriceButton(Composite comp) {
				
				btnCaptionType = new Button(comp, SWT.CHECK);
				btnCaptionType.setText("只识别含[]多级章节");
				btnCaptionType.setSelection(true);
				btnCaptionType.setLayoutData(new GridData(GridData.BEGINNING));
				
				btnCtrl = new Button(comp, SWT.CHECK);
				btnCtrl.setText("导入控制价");
				btnCtrl.setSelection(true);
				btnCtrl.setLayoutData(new GridData(GridData.BEGINNING));
			}
		};
		if(isXM){
			importComposite.autoLocateCostQuota(ImportComposite.CostQuotaNameEnum.XM17.getName());
		}else{
			importComposite.autoLocateCostQuota(ImportComposite.CostQuotaNameEnum.FJ17.getName());
		}
		// Only non-Drametia sources get the "分部工程取费" cost type.
		if(!isDrametia){
			importComposite.setCostTypeCombSelect("分部工程取费");
		}
		// Preset value for the composite's BLZB setting.
		importComposite.setBLZB("招标控制价");
		cmpContainer.pack();
		return cmpContainer;
	}


	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("全自动导入excel");
		super.configureShell(newShell);
	}

	@Override
	protected Point getInitialSize() {
		Point point = super.getInitialSize();
		point.x = point.x < 400 ? 400 : point.x;
		return point;
	}

	@Override
	protected void okPressed() {
		if (!importComposite.checkFileName()) {
			return;
		}
		if (!importComposite.checkFxfee()) {
			return;
		}
		pdm = importComposite.fillPdm();
		// The calculation type is fixed before the integrity check and project creation, so the
		// model carries it through both.
		pdm.setCalcType("清单计价");
		// Read right after fillPdm and written back once the project exists, discarding any change
		// made in between.
		String mateDBName = pdm.getMateDBName();
		// 检测项目属性信息完整性
		String msg = importComposite.checkPrjInfoIntegrality(pdm);
		if (msg.length() > 0) {
			DialogAssistant.openInfomation(msg);
			return;
		}
		// 新建项目
		if (!importComposite.createNewProject(pdm)) {
			return;
		}
		pdm.setMateDBName(mateDBName);
		// A failed import clears pdm, but the dialog still closes.
		if (!importExcelFile(pdm)) {
			pdm = null;
		}
		// 关闭该窗口
		super.okPressed();
	}

	private boolean importExcelFile(ProjectDataModel pdm) {
		boolean result = false;

		ProjectHelper helper = new ProjectHelper(pdm);
		ProjectHelperManager.getInstance().addProjectHelper(helper);
		try {
			Project project = helper.initProject(false);
			// The structure-type parameter is set to the unit-cost value only for unit-cost
			// models; otherwise null is stored.
			project.getProjectParam().setStringParam("PROJECT_STRUCT_TYPE", pdm.isUnitCost().booleanValue() ? "UNIT_COST_STRUCT_TYPE" : null);
			// 计价方式
			setSurveyValue(project, "计价方式", "清单计价");
			//自动匹配
			boolean autoListingCode = importComposite.isAutoListingCode();
			// Closing and unregistering the helper happen in saveFile, which runs inside this
			// call.
			List<String> errors = importExcelFile(pdm, helper, project, autoListingCode);
			
			// Only the first collected error is shown to the user.
			if (errors.isEmpty()) {
				result = true;
			} else {
				DialogAssistant.openInfomation(errors.get(0));
			}

		} catch (IOException e1) {
			e1.printStackTrace();
			DialogAssistant.openInfomation(e1.getLocalizedMessage());
		} catch (BusinessException e1) {
			DialogAssistant.openInfomation(e1.getLocalizedMessage());
		}
		return result;
	}

	/**
	 * @param project
	 * @param name
	 * @param value
	 */
	private void setSurveyValue(Project project, String name, String value) {
		// Does nothing when the survey has no item with that name. Value errors are printed and
		// ignored.
		SurveyItem surveyItem = project.getSurvey().getItemByName(name);
		if (surveyItem != null) {
			try {
				surveyItem.setValue(value);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 导入excel数据
	 * 
	 * @param pdm  导入项目配置
	 * @param helper 项目管理类
	 * @param project 项目
	 * @param autoListingCode 自动匹配编码
	 * @return
	 */
	public List<String> importExcelFile(final ProjectDataModel pdm, final ProjectHelper helper, final Project project, final boolean autoListingCode) {
		// The checkbox states are captured as locals before the runnable starts, so the import
		// works from plain values rather than widgets.
		boolean isCaptionType=btnCaptionType.getSelection();
		boolean isCtrl = btnCtrl.getSelection();
		// 存储错误信息
		final List<String> errors = new ArrayList<String>(1);
		ProgressDialog dialog = new ProgressDialog(getShell(), "全自动导入excel");
		try {
			dialog.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("全自动导入excel中…", IProgressMonitor.UNKNOWN);
					IGjService createService = ServiceFactory.createService(IGjService.class);
					// The GJ service flag is switched on for the import and save, and switched off
					// again once saveFile returns.
					createService.setUseFirstGJ(true);
					
					try {
						dealExcelFile(errors, project, autoListingCode, isCaptionType,isCtrl);
					} catch (RuntimeException e) {
						e.printStackTrace();
						errors.add("全自动导入excel失败");
					}
					
					if(errors.isEmpty()){
						monitor.subTask("保存文件");
					}
					// saveFile runs on both success and error paths, so the helper is released
					// after an import error too.
					saveFile(pdm, helper, errors);
					createService.setUseFirstGJ(false);
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			// A failure raised out of the runnable is turned into the same generic error.
			e.printStackTrace();
			errors.add("全自动导入excel失败");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return errors;
	}

	/**
	 * @param autoListingCode
	 */
	private void dealExcelFile(List<String> errors, final Project project, final boolean autoListingCode, final boolean isCaptionType, final boolean isCtrl) {
		// Both actions append their problems to the same errors list.
		AbstractImportExcelAction action=null;
		// Only the Drametia action receives the control-price flag.
		if(isDrametia){
			action=new DrametiaImportExcelAction(book);
			action.importExcelFile(errors, project, autoListingCode, isCaptionType,isCtrl);
		}else{
			action=new ChenXiImportExcelAction(book);
			action.importExcelFile(errors, project, autoListingCode, isCaptionType);
		}
	}

	/**
	 * @param pdm
	 * @param helper
	 * @param errors
	 */
	public void saveFile(final ProjectDataModel pdm, ProjectHelper helper, List<String> errors) {
		// Quantities are recalculated before calc so the saved amounts match the imported data.
		// Both steps are skipped when the helper holds no project.
		if (errors.isEmpty()) {
			if (helper.getProject() != null) {
				helper.getProject().reCalcAllQty();
				helper.getProject().calc();
			}
			try {
				helper.save(false);
				helper.close();
			} catch (IOException e) {
				// A save failure adds an error, which importExcelFile then shows.
				errors.add("文件保存失败");
				e.printStackTrace();
			} catch (BusinessException e) {
				errors.add("文件保存失败");
				e.printStackTrace();
			}
		} else {
			// With earlier errors the project is closed unsaved.
			helper.close();
		}
		// The helper is unregistered by pdm and the workbench file refreshed on both branches.
		ProjectHelperManager.getInstance().removeProjectHelper(pdm);
		WorkbenchMutualUtil.refreshFile(pdm, ApplicationInfo.ApplicationType);
	}

	/**
	 * 获得pdm信息
	 * 
	 * @return
	 */
	public ProjectDataModel getPdm() {
		return pdm;
	}

}
