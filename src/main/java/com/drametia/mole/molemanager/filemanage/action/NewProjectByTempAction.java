/*
 * Creates a new project from a template file. run checks the workspace path, shows the template
 * wizard and, on OK, calls openProjectByTemplate. That method checks the template file and then
 * runs loadTemplate inside a progress dialog that cannot be cancelled. loadTemplate imports the
 * template to the chosen save path and registers a ProjectHelper with ProjectHelperManager. It
 * writes the code and name into the survey, can clear or zero listings and quotas, can move the
 * project to a new quota version, and saves it. Errors come back as text in a shared buffer; an
 * empty message means success.
 */
package com.drametia.mole.molemanager.filemanage.action;

import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.cost.business.project.fee.LevelRateTable;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.cost.extend.builder.SpecListingExtendBuilderManager;
import com.drametia.atom.cost.extend.builder.UnitProjectBuilder;
import com.drametia.atom.cost.extend.builder.UnitProjectSwitchSpecDealer;
import com.drametia.atom.cost.extend.policy.PolicySourceFactory;
import com.drametia.atom.shell.project.template.TemplateSettingModel;
import com.drametia.atom.shell.project.template.wizard.CreateProjectByTemplateWizard;
import com.drametia.atom.shell.ui.action.WorkbenchMutualUtil;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.dilaog.CommonWizardDialog;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.filemanager.ProjectImportExportOper;
import com.drametia.mole.molemanager.ui.action.OpenSelectProjectAction;
import com.drametia.mole.project.costquota.CostQuotaVerManager;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.projectfile.file.ProjectZipUtil;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.widgets.Shell;

/**
 * 按模板新建工程
 */
public class NewProjectByTempAction extends Action {
	/**
	 * Its path is the workspace directory, used both for the check in run and as the wizard's
	 * target; setPdm can replace it before run.
	 */
	private ProjectDataModel pdm;
	/**
	 * Wizard dialog that differs from CommonWizardDialog only in the fixed shell style it returns.
	 */
	private class CreateProjectWizardDialog extends CommonWizardDialog {

		public CreateProjectWizardDialog(Shell parentShell, IWizard newWizard) {
			super(parentShell, newWizard);
		}

		@Override
		public int getShellStyle() {
			return 67680;
		}

	}

	public void setPdm(ProjectDataModel pdm) {
		this.pdm = pdm;
	}

	public NewProjectByTempAction(ProjectDataModel pdm) {
		this.pdm = pdm;
	}

	/**
	 * Stops with an error notification when the path is empty or is not an existing directory. A
	 * return of 0 (the JFace OK code) starts creation, and any non-empty message is shown with a
	 * failure suffix.
	 */
	public void run() {
		String path = pdm.getPath();
		if (StringUtil.isStringEmptyOrNull(path)
				|| !FileUtil.directoryExist(path)) {
			Notifier.notify(ShellUtils.getActiveShell(), NotificationType.ERROR,
					"从模板新建工程", "无法获得当前所属工作区");
			return;
		}
		
		CreateProjectByTemplateWizard cpw = new CreateProjectByTemplateWizard(pdm,path);
		CreateProjectWizardDialog dialog = new CreateProjectWizardDialog(ShellUtils.getActiveShell(),
				cpw);
		dialog.setPageSize(800, 300);
		int ret = dialog.open();
		if (ret == 0) {
			String message=openProjectByTemplate(cpw.getTemplateSettingModel());
			if (!StringUtil.isStringEmptyOrNull(message)){
				DialogAssistant.openInfomation(new StringBuilder(message).append(",按模板新建失败。").toString());
			}
		}

	}

	/**
	 * Returns an empty string on success, otherwise the error text. The template must be an
	 * existing regular file whose extension equals FileExtension.FILE_TEMP_EXTEND. The runnable
	 * turns exceptions into text instead of rethrowing them, so the length check after run decides
	 * whether to go on.
	 */
	private String openProjectByTemplate(final TemplateSettingModel tempModel) {
		final File tempFile = tempModel.getTemplate();
		final StringBuffer message = new StringBuffer();
		if ((tempFile == null) || !tempFile.exists() || !tempFile.isFile()
				|| !FileUtil.getFileExtension(tempFile).equals(FileExtension.FILE_TEMP_EXTEND)){
			message.append("模板文件有错");
			return message.toString();
		}
		ProgressDialog progressDialog = new ProgressDialog(null, "创建工程");
		progressDialog.setCancelable(false);
		try{
			// Filled in by loadTemplate, so its current data model is only usable when the
			// runnable added no message.
			final ProjectHelper helper = new ProjectHelper(null);
			final List<File> fileWrapper = new ArrayList<File>();
			progressDialog.run(true, false, new IRunnableWithProgress() {

				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					// A total of -1 is IProgressMonitor.UNKNOWN, which gives an indeterminate bar.
					monitor.beginTask("工程创建中...", -1);
					try {
						// Uses the survey the wizard already holds; if there is none, it is parsed
						// from the template zip, and failing that the run ends with a message.
						Survey survey =tempModel.getSurvey();
						if (survey==null){
							survey =ProjectZipUtil.parseZipInfo(tempFile);
							if (survey == null){
								message.append("survey为空");
								return;
							}
						}
						monitor.subTask("读取模板");
						JobProgress job = new JobProgress(monitor);
						if (survey!=null){
							loadTemplate(survey, tempModel,job,helper,fileWrapper);
						}
					} catch (IOException e) {
						message.append(e.getLocalizedMessage());
					} catch (Exception e){
						message.append("该文件不是模板文件");
					}
				}
			});
			if (message.length()>0){
				return message.toString();
			}
			// The helper registered in loadTemplate is unregistered before the new project is
			// opened through OpenSelectProjectAction, and then the workspace view is refreshed.
			ProjectHelperManager.getInstance().removeProjectHelper(helper);
			new OpenSelectProjectAction(helper.getCurPrjDataModel(),true,false).run();
			WorkbenchMutualUtil.refreshFile(helper.getCurPrjDataModel(),
					ApplicationInfo.ApplicationType);
		}
		catch (Exception e){
			message.append(e.getMessage());
		}

		return message.toString();
	}

	private void loadTemplate(Survey survey, TemplateSettingModel tempModel,JobProgress job,ProjectHelper helper,final List<File> fileWrapper)
			throws IOException, NumberFormatException, ParseException {

		// An empty save URL throws, and openProjectByTemplate reports that exception's message.
		String desPath=tempModel.getSaveURL();
		if (StringUtil.isStringEmptyOrNull(desPath)){
			throw new IOException("路径为空");
		}
		File filedes=new File(desPath);
		job.startSubTask("导入模板");
		ProjectImportExportOper exportOper = new ProjectImportExportOper(true);
		// importTemp writes the template into filedes; an empty path on the returned model counts
		// as failure and leads to the else-branch IOException.
		ProjectDataModel pdm =exportOper.importTemp(survey, tempModel.getTemplate(),filedes);
		job.startSubTask("打开模板");
		if (!StringUtil.isEmpty(pdm.getPath())) {
			helper.setCurPrjDataModel(pdm);
			ProjectHelperManager.getInstance().addProjectHelper(helper);
			Project project = helper.getProject();
			// The survey is replaced by the imported project's own survey, so the code and name
			// edits land on the new project.
			survey = project.getSurvey();
			survey.getItemByName("工程编号").setValue(tempModel.getCode());
			survey.getItemByName("工程名称").setValue(tempModel.getProjectName());
			project.setName(tempModel.getProjectName());
			// Clearing and zeroing exclude each other: quantities are zeroed only when listings
			// are kept. The calc type decides which kind of node clearListingAndQuota removes.
			if (tempModel.isClearListing()){
				clearListingAndQuota(project,project.isListingCalcType());
			}
			if (!tempModel.isClearListing()){
				if (tempModel.isClearQTY()){
					clearListingAndQuotaQty(project);
				}
			}
			// Version sync runs first, then the unit projects are rebuilt against the synced
			// quota, then the default policy file is applied.
			if (tempModel.isToNewVersion()){
				CostQuotaVerManager.trySyncToNewVersion(project);
				updateUnitProject(project);
				updatePolicyFile(project);
			}
			job.startSubTask("保存新工程");
			ProjectHelperManager.getInstance().saveNewTempProject(helper);
			job.clearProgress();
			// Records the target folder at the front of the list shared with the caller.
			fileWrapper.add(0, filedes);
		} else {
			throw new IOException("写入台账失败");	
		}
	}

	/**
	 * 清空台帐和定额中的工程量
	 */
	private void clearListingAndQuotaQty(BaseItem tempItem){
		// Depth-first walk. A Quota gets qty "0" and is not descended; a Listing gets quantity
		// expression "0" and its children are processed; any other node is only descended. Null or
		// empty children end the recursion.
		List<BaseItem> items = tempItem.getChildren();
		if ((items == null) || (items.size() == 0)) {
			return;
		}
		for (BaseItem item:items){
			if (item instanceof Quota){
				Quota quota=(Quota) item;
				quota.setQty("0");
			}
			else if (item instanceof Listing){
				Listing listing=(Listing) item;
				listing.setQtyExpr("0");
				clearListingAndQuotaQty(item);
			}
			else{
				clearListingAndQuotaQty(item);
			}
		}
	}
	
	/**
	 * 清除台帐和定额
	 */
	private void clearListingAndQuota(BaseItem tempItem,boolean isListingCalc){
		// Removal goes through the iterator so the children list can change during the loop. For
		// example, a node holding Listing L (with Quota Q) and a loose Quota R keeps only R in
		// listing-calc mode; otherwise L stays and Q and R are both removed.
		List<BaseItem> items = tempItem.getChildren();
		if ((items == null) || (items.size() == 0)) {
			return;
		}
		for (Iterator<BaseItem> it = items.iterator(); it.hasNext(); ){
			BaseItem item = it.next();
			if (item instanceof Listing){
				if (isListingCalc){
					it.remove();
					continue;
				}
				clearListingAndQuota(item,isListingCalc);
			}
			else if (item instanceof Quota){
				if (!isListingCalc){
					it.remove();
				}				
			}
			else{
				clearListingAndQuota(item,isListingCalc);
			}
		}
	}
	/**
	 * Only UnitProject children are rebuilt; each one ends with recalculation down and up, then a
	 * project calc.
	 */
	private void updateUnitProject(Project project) {
		CostQuota costQuota = project.getCostQuota();
		List<BaseItem> items = project.getChildItemByClass(new Class[] { UnitProject.class });
		for (BaseItem item:items){
			if (item instanceof UnitProject){
				UnitProject unitProject =(UnitProject)item;
				//重置单位工程下所有专业的设置
				FeeRateService.resetAllSpecListingSetting(unitProject);
				String rst=FeeRateService.setQuotaTemplate(unitProject);
				// The quota-template result is shown in a dialog once for each unit project.
				DialogAssistant.openInfomation(rst);
				String costTabScheme=unitProject.getCostTabSchemeName();
				// Falls back to the type's default cost-table scheme when the current name is
				// unknown for this unit type.
				if (costQuota.getCostTabSchemeBySpecAndName(unitProject.getUnitProjectType(), costTabScheme)==null){
					costTabScheme=costQuota.getDefaultCostTabScheme(unitProject.getUnitProjectType());
					unitProject.setCostTabSchemeName(costTabScheme);
				}
				UnitProjectBuilder ub=new UnitProjectBuilder();
				ub.setUnitProject(unitProject);
				ub.setType(unitProject.getUnitProjectType());
				//build UnitProject规则
				ub.buildRuleList(costQuota);
				// After the rules are built, the scheme name is set to the type's default again,
				// whatever the earlier check chose.
				String costTabSchemeName= costQuota.getDefaultCostTabScheme(unitProject.getUnitProjectType());
				unitProject.setCostTabSchemeName(costTabSchemeName);
				//build UnitProject费用表模板
				ub.buildCostTabTemplate(costQuota);
				//regenerate RateTable template
				unitProject.setRateTable(new LevelRateTable());
				//重置定额的规费设置
				UnitProjectSwitchSpecDealer
						.resetQuotaFeeSetting(unitProject, project);
				buildCostTab(unitProject, costQuota);
				unitProject.calcNotify(unitProject,IMessage.MsgType.DOWNMSG_TYPE);
				unitProject.calcNotify(unitProject,IMessage.MsgType.UPMSG_TYPE);
				if (project!=null){
					project.calc();
				}
			}
		}
	}


	/**
	 * For each SpecListing, builds the project extension, assembles its cost table, then assembles
	 * the first StepCost child with the same scheme name. At least one StepCost child is expected,
	 * since get(0) is read.
	 */
	private void buildCostTab(UnitProject unitProject, CostQuota costQuota) {
		for (BaseItem baseItem : unitProject
				.getChildItemByClass(new Class[] { SpecListing.class })) {
			if (baseItem instanceof SpecListing) {
				SpecListing specListing = (SpecListing) baseItem;
				SpecListingExtendBuilderManager.BuildProjectExtend(specListing);
				CostTabAssembler.assemble(specListing,costQuota,specListing.getCostTabSchemeName());	
				List<BaseItem> item=specListing.getChildItemByClass(new Class[]{StepCost.class});
				CostTabAssembler.assemble((StepCost)item.get(0),costQuota,specListing.getCostTabSchemeName());	
				
			}
		}

	}
	
	/**
	 * Nothing is applied when no factory exists for the project's cost quota name.
	 */
	private void updatePolicyFile(Project project) {
		PolicySourceFactory factory = PolicySourceFactory.get(project.getCostQuotaName());
		if (factory != null) {
			factory.applyDefaultPolicyFile(project);
		}
	}

}
