/*
 * Opens a project model into the workspace and then runs a chain of checks on the loaded project.
 * openProject first checks the open-project limit, then whether the project is already open, then
 * whether its file is missing. executeOpen asks for a password when one is needed, openingProject
 * offers recovery from an autosave copy, and loadProject registers a ProjectHelper and makes it
 * the active project. openProjectDetailView then shows the view, sets menu and toolbar state, and
 * runs checks on policy files, price files, fee rates, the project area and duplicate material
 * codes; each of these may prompt the user or change the project. checkMonFile, checkOneMonFile
 * and dealWithPigonholeFile collect the names of missing price files in the shared unExistFiles
 * list, which downloadFile then reads, and the command-history callbacks keep the undo/redo
 * tooltips current.
 */
package com.drametia.mole.molemanager.util;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.atom.cost.extend.policy.PolicySchemeManage;
import com.drametia.atom.cost.extend.policy.PolicySourceFactory;
import com.drametia.atom.service.inf.IProjectOptService;
import com.drametia.atom.shell.authority.FunctionSwitcher;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.costtab.rule.LockRuleManager;
import com.drametia.atom.shell.frame.helper.ToolbarStatusHelper;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.material.ProblemListing;
import com.drametia.atom.shell.material.SameCodeMateDealer;
import com.drametia.atom.shell.material.SameCodeMateProcessDialog;
import com.drametia.atom.shell.project.monfile.composite.LauncherUtil;
import com.drametia.atom.shell.project.monfile.composite.MonFileChecker;
import com.drametia.atom.shell.ui.action.CostControlExecuteAction;
import com.drametia.atom.shell.zip.ZipExportEngine;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.ICommandListener;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.mole.filemanager.intf.IFileMgrOperate;
import com.drametia.mole.filemanager.intf.IPrivilegeSupport;
import com.drametia.mole.molemanager.ui.action.OpenViewAction;
import com.drametia.mole.project.costquota.CostQuotaVerManager;
import com.drametia.mole.project.dialog.CheckPasswordDialog;
import com.drametia.mole.project.projectmanager.ProjectEvent;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.projectoperate.AutoSaveUtils;
import com.drametia.mole.project.ui.util.ActionOperation;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.workbench.download.util.MonfileCtrl;
import com.drametia.workbench.download.util.ServerConnectUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Handles one project per call and registers itself as the command-history listener of every
 * project it opens (see setMenubarStatus), so one instance receives notifications for all of them.
 */
public class FileMgrOperateSingle implements IFileMgrOperate, ICommandListener, IPrivilegeSupport {
	
	private Shell shell = ShellUtils.getActiveShell();
	
	private boolean tag;
	
	/**
	 * Names of price files found missing by the latest checkMonFile run; cleared at its start,
	 * filled by checkOneMonFile and dealWithPigonholeFile, then read by the background task in
	 * downloadFile.
	 */
	private List<String> unExistFiles = new ArrayList<String>();
	
	/**
	 * 构造函数
	 * @param tag 标记
	 */
	public FileMgrOperateSingle(boolean tag){
		this.tag = tag;
	}
	
	@Override
	public ProjectDataModel copyProject(ProjectDataModel prjSorce,long workCatlogID) {
		//目前没有实现此功能点
		return null;
	}

	/**
	 * Returns true without showing the dialog when CheckPasswordDialog reports the model is not
	 * encrypted; otherwise only closing the dialog with OK counts, so cancelling yields false.
	 */
	private boolean checkPassword(ProjectDataModel pdm) {
		boolean result = false;
		CheckPasswordDialog dialog = new CheckPasswordDialog(null, pdm);
		if (dialog.isEncrypted()) {
			int ok = dialog.open();
			if (ok == Window.OK) {
				result = true;
			}
		} else {
			result = true;
		}
		return result;
	}
	/**
	 * 判断当前是否已经超过可以打开的最大工程数量
	 * @return
	 */
	private boolean overMaxProject() {
		
		return ProjectHelperManager.getInstance().overMaxCntPrj();
	}
	
	/**
	 * 判断指定工程是否已经打开
	 * @param pdm
	 * @return
	 */
	private boolean isProjectOpen(ProjectDataModel pdm) {
		if (ProjectHelperManager.getInstance().getProjectHelper(pdm) != null)
			return true;
		return false;
	}
	
	/**
	 * Points the model at its autosave recovery file in place, so the following loadProject reads
	 * that copy instead of the original path.
	 */
	private void setAutoSavePath2Pdm(ProjectDataModel pdm){
		File autoSaveFilePath = AutoSaveUtils.genAutoSaveDisasterFilePath(pdm);
		pdm.setPath(autoSaveFilePath);
	}
	
	/**
	 * The order matters: the limit check still lets an already open project through, and an open
	 * project is only brought to the front before the file-existence check runs, so a deleted file
	 * never stops it from being shown.
	 */
	@Override
	public boolean openProject(ProjectDataModel pdm,boolean isAuthor) {
		/**
		 * 检查要打开的工程信息
		 */
		if (pdm == null)
			return false;
		
		// 判断现在工程数量是否已达到最大值,不会打开已经打开了的工程
		if (overMaxProject() && !isProjectOpen(pdm)) {
			// bidHandle runs even though the open is refused; it acts only on newly created models
			// when ApplicationInfo.isTBVersion is set.
			bidHandle(pdm);
			DialogAssistant.openInfomation("超过允许打开的最大工程数，请关闭部分工程后打开。");
			return false;
		}
		
		ProjectHelper openHelper = ProjectHelperManager.getInstance()
				.getProjectHelper(pdm);
		if (openHelper != null) {
			// 工程已经打开过了
			showProjectDetailView(openHelper);
			return true;
		}
		
		//检查当前文件是不是已经被删除
		if (!FileUtil.fileExist(pdm.getPath())) {
			// Any answer other than OK aborts; on OK the open continues with the same model even
			// though its file is missing.
			if (DialogAssistant.openQuestion("工程文件不存在,是否重新创建工程？") != Window.OK) {
				return false;
			}
		}
		return executeOpen(pdm,isAuthor);
	}

	private void bidHandle(ProjectDataModel pdm) {
		boolean isNewCreate = pdm.isNewCreate();		
		if(!isNewCreate){
			return;
		}
		
		if(ApplicationInfo.isTBVersion){
			handleProject(pdm);
		}
	}
	
	/**
	 * Loads the project through a temporary helper and then unregisters it, so the model goes
	 * through a load without staying open; a RemoteBusinessException from the load is caught and
	 * the helper is still removed.
	 */
	private void handleProject(ProjectDataModel pdm) {
		ProjectHelperManager prjHelperMgr = ProjectHelperManager.getInstance();
		ProjectHelper helper = new ProjectHelper(pdm);
		helper.setReadOnly(false);
		prjHelperMgr.addProjectHelper(helper);
		try {
			prjHelperMgr.loadProject(helper);
		} catch (RemoteBusinessException e) {

		}
		ProjectHelperManager.getInstance().removeProjectHelper(helper);
	}

	/**
	 * The password prompt appears only when the service says the stored password needs checking
	 * and the caller passed isAuthor true; with isAuthor false the project opens without any
	 * prompt.
	 */
	private boolean executeOpen(ProjectDataModel pdm, boolean isAuthor) {
		boolean result = false;
		IProjectOptService pwdService = ServiceFactory.createService(IProjectOptService.class);
		boolean isNeedcheckPwd = pwdService.isNeedcheckPwd(pdm.getPassWord());
		if (isNeedcheckPwd && isAuthor) {
			if (!checkPassword(pdm)) {
				return false;
			}
		}
		result = openingProject(pdm);
		return result;
	}
	
	private boolean openingProject(ProjectDataModel pdm) {
		boolean result = false;
		boolean needCalcu = false;
		// 检查是否存在自动保存的工程文件
		if (AutoSaveUtils.isAutoSaveDisasterFileExist(pdm)) {
			String strSaveTime = AutoSaveUtils.getAutoSaveTime(pdm);
			int index = DialogAssistant.showConfirm(
					MessageFormat.format("此工程文件上次打开后未正常关闭，确定恢复工程文件？\n" +
							"选择【确定】恢复工程文件（保存时间：{0}）\n" +
							"选择【取消】删除自动保存的工程文件副本。", strSaveTime));
			if (index == Window.OK) {
				// 使用自动保存文件路径
				setAutoSavePath2Pdm(pdm);
				// 加载工程后需要进行一次计算
				needCalcu = true;
			} else if (index == Window.CANCEL){
				AutoSaveUtils.deleteAutoSaveFile(pdm);
			} else {
				return false;
			}
		}
		result = loadProject(pdm);
		if (result) {
			result = afterOpeningProject(pdm, needCalcu);
		}
		return result;
	}

	/**
	 * 加载工程
	 * 加载工程之前需要通过 AutoSaveUtils.isAutoSaveDisasterFileExist(pdm) 判断是是否需要恢复工程
	 * 参数 pdm 如果需要恢复文件，则必须使用自动保存的路径，请使用 setAutoSavePath2Pdm(pdm) 设置路径
	 * @param pdm 工程信息
	 * @return 工程加载是否成功
	 */
	private boolean loadProject(ProjectDataModel pdm){
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		// The previously active id is kept so that a failed load can restore it.
		int preID = manager.getActiveProjectBrfID();// 旧项目的 id 号
		ProjectHelper projectHelper = new ProjectHelper(pdm);
		projectHelper.setReadOnly(false);
		// The new helper is registered and made active before loading starts; on any exception it
		// is removed and the old active id restored, which leaves the manager as it was before the
		// call.
		int curPrjID = manager.addProjectHelper(projectHelper); 
		manager.setActiveProjectBrfID(curPrjID);
		try {
			manager.loadProject(projectHelper);
			
		} catch (Exception e) {
			DialogAssistant.openInfomation(e.getMessage());
			manager.removeProjectHelper(projectHelper);
			manager.setActiveProjectBrfID(preID);
			return false;
		}
		return true;
	}
	
	/**
	 * The view is opened, with all its checks, before the optional recalculation, so a recovered
	 * autosave copy is recalculated after the checks have run; the result reports only whether the
	 * view could be opened.
	 */
	private boolean afterOpeningProject(ProjectDataModel pdm, boolean needCalcu){		
		boolean result = openProjectDetailView(pdm);
		if(needCalcu){
			callProjectCalc(pdm);
		}
		ProjectViewUtils.refreshFocusTabItem();
		return result;
	}
	
	/**
	 * Expects a helper to be registered for pdm, which loadProject guarantees on success; it sends
	 * the down-message notification before calc, as checkProjectCalc also does.
	 */
	private void callProjectCalc(ProjectDataModel pdm) {
		Project project = ProjectHelperManager.getInstance().getProjectHelper(pdm).getProject();
		project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
        project.calc();
	}
	
	/**
	 * Returns the given model unchanged.
	 */
	@Override
	public ProjectDataModel openTemp(ProjectDataModel pdm) {
		
		return pdm;
		
	}
	
	/**
	 * Returns false only when no helper is registered for the model. A read-only project stops
	 * after the view is shown and the menu state is set. An editable project goes through the
	 * checks in order, and several of them can change it: policy re-execution, recalculation,
	 * fee-rate restore, clearing of quota memos, and material code changes.
	 */
	private boolean openProjectDetailView(ProjectDataModel pdm) {
		// 显示工程详细信息
		ProjectHelper projectHelper = ProjectHelperManager.getInstance()
				.getProjectHelper(pdm);
		if (projectHelper == null)
			return false;
		showProjectDetailView(projectHelper);
		Project project = projectHelper.getProject();
		setMenubarStatus(project);
		if (projectHelper.isReadOnly())
		{
			return true;
		}
		// The file checks run before the recalculation check and before the policy-version update,
		// so missing policy or price files are reported first.
		checkRelateFile(project);
		checkProjectCalc(project);
		CostQuotaVerManager.trySyncToNewVersion(project);
		updatePolicyFileIfNeed(project);
		updateMonFileOnNeed(project);
		
		if(isEmptyPrjArea(project)){
			DialogAssistant.openInfomation("工程未设置地区，请到工程概况中设置地区。");
		}
		
		updateGCDBFOnNeed(project);

		dealBCQuotaAdjust(project);
		
		MaterialList materialList = project.getMaterialList();
		// upcaseMaterialCode runs before existSameCode, so the duplicate check sees the codes as
		// they are after that step.
		materialList.upcaseMaterialCode();
		if(materialList.existSameCode()){
			Map<String, List<Material>> mateGrps = materialList.getSameCodeMateList();
			SameCodeMateDealer dealer = new SameCodeMateDealer(mateGrps);
			ProblemListing[] problemListings = dealer.genSameCodeProblemListings();
			// When the dealer builds no problem listings, the duplicates are handled automatically
			// by dealNoRefSameCodeMate; otherwise the user resolves them in a dialog, and any
			// close other than OK falls back to the same automatic handling.
			if (CollectionUtil.isEmpty(problemListings)) {
				dealer.dealNoRefSameCodeMate( project, materialList);
			} else {
				SameCodeMateProcessDialog dialog = new SameCodeMateProcessDialog(ShellUtils.getActiveShell(), project, dealer, problemListings);
				if(dialog.open() != Window.OK) dealer.dealNoRefSameCodeMate(project, materialList);
			}
		}
		
		return true;
	}

	/**
	 * 处理补充内容的部分信息
	 * @param project 工程信息
	 */
	private void dealBCQuotaAdjust(Project project) {
		// Applies to every quota whose isSysQuota is false, clearing its memo and setting its
		// adjustment list to null; system quotas are left untouched. It runs on every editable
		// open.
		List<Quota> quotas = project.getChildrenByClass(Quota.class);
		if(CollectionUtil.isEmpty(quotas)){
			return;
		}
		for (Quota quota : quotas) {
			if(quota.isSysQuota()){
				continue;
			}
			updateBCQuotaMemoto(quota);
		} 
	}

	/**
	 * 更新补充内容备忘记录
	 * @param quota 补充内容
	 */
	private void updateBCQuotaMemoto(Quota quota) {
		quota.clearMemoto();
		quota.setQuotaAdjustList(null);
	}

	/**
	 * 检查并更新工程担保费费率
	 * @param project 工程
	 */
	private void updateGCDBFOnNeed(Project project) {
		// Collects the GCDBF items from each spec listing's QT cost table whose rate differs from
		// the default rate, compared with NumberUtil.sameDouble rather than ==; listings without
		// that table or item are skipped.
		List<SpecListing> specs = project.getChildrenByClass(SpecListing.class);
		if(CollectionUtil.isEmpty(specs)){
			return;
		}
		List<BaseItem> difGCDBFItems = new ArrayList<BaseItem>();
		for (SpecListing spec : specs) {
			CostTab qtCT = spec.getCostTabByCode("QT");
			if (qtCT == null)
				continue;// 无费用表
			int indexByCode = qtCT.getItemIndexByCode("GCDBF");
			if (indexByCode < 0) {
				continue;// 无工程担保费计算项目
			}
			// The cast expects the GCDBF item to be a FlatCalcCostItem; any other item type throws
			// ClassCastException.
			FlatCalcCostItem item = (FlatCalcCostItem) qtCT.getItem(indexByCode);
			if (!NumberUtil.sameDouble(item.getRate(), item.getDefaultRate())) {
				// 费率不相等
				difGCDBFItems.add(item);
			}
		}
		if (CollectionUtil.isEmpty(difGCDBFItems)) {
			return;
		}
		// One question covers all collected items: OK restores each of them and recalculates the
		// project once, and any other answer leaves the rates as they are.
		int openConfirm = DialogAssistant
				.openQuestion("工程手动修改工程担保费费率，是否恢复为默认费率?");
		if (openConfirm == Window.OK) {
			for ( BaseItem baseItem : difGCDBFItems) {
				FlatCalcCostItem calcItem = (FlatCalcCostItem) baseItem;
				calcItem.restore();
			}
			project.calc();
		} else {
			return;
		}
	}
	
	/**
	 * 检查工程地区是否为空
	 * @param project 工程
	 * @return
	 */
	private boolean isEmptyPrjArea(Project project){
		// Reads the survey item named 地市; a missing item and an empty or null value both count as
		// no area.
		SurveyItem siArea = project.getSurvey().getItemByName("地市");
		String area = null;
		if (siArea != null) {
			area = siArea.getValue();
		}
		return StringUtil.isStringEmptyOrNull(area);
	}
	
	/**
	 * Fires ProjectEvent.SHOW to the manager's listeners, then runs OpenViewAction on the helper's
	 * current data model; openProject also uses this path for projects that are already open.
	 */
	@Override
	public void showProjectDetailView(ProjectHelper openHelper){
		ProjectHelperManager.getInstance().notifyListeners(
				openHelper.getProject(), ProjectEvent.SHOW);
		OpenViewAction openViewAction = new OpenViewAction(openHelper.getCurPrjDataModel());
		openViewAction.run();
	}
	
	/* (non-Javadoc)
	 * @see com.drametia.mole.filemanager.intf.IFileMgrOperate#changeStatus()
	 */
	@Override
	public void changeStatus(){
		// Recomputes the usability flag of the referenced price files for every open project; it
		// does nothing when no project is open.
		List<ProjectHelper> items = ProjectHelperManager.getInstance().getProjectHelpers();
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		for (ProjectHelper helper : items) {
			Project project = helper.getProject();
			updateMonFileOnNeed(project);
		}
		
	}

	/**
	 * 取出该工程中引用的信息价文件列表，判断文件是否可用并设置其可用状态
	 * @param project 工程
	 */
	private void updateMonFileOnNeed(Project project) {
		// Each null step in the chain from project to material list to price sources to file list
		// ends the method quietly. Every listed MonFile gets its useable flag from
		// MonFileChecker.canAdd on its name, so a flag can switch back on as well as off.
		if(project == null){
			return;
		}
		
		MaterialList materialList = project.getMaterialList();
		if(materialList == null){
			return;
		}
		
		MaterialPriceSrcs mpriceSrcs = materialList.getMpriceSrcs();
		if(mpriceSrcs == null)
		{
			return;
		}
		List<MonFile> monFileList = mpriceSrcs.getMonFileList();
		if(CollectionUtil.isEmpty(monFileList)){
			return;
		}
		for (MonFile monFile : monFileList) {
			boolean canAdd = MonFileChecker.canAdd(monFile.getName());
			monFile.setUseable(canAdd);
		}
	}
	
	private void updatePolicyFileIfNeed(Project project) {
		// With no policy source for the project's cost-quota standard, or no outdated file names,
		// there is no prompt; otherwise the user sees the names with their notes, and only OK
		// starts the re-execution inside a progress dialog.
		PolicySourceFactory factory = PolicySourceFactory.get(project.getCostQuotaName());
		if(factory == null){
			return;
		}
		
		List<String> toUpdateFiles = factory.getNeedsUpdatePolicyFiles(project);
		if (CollectionUtil.isEmpty(toUpdateFiles)) {
			return;
		}
		
		String fileNames = genFileMessage(factory, toUpdateFiles);
		
		String template = "工程中已应用的政策文件有新版本，是否更新政策文件？\n\n%s\n\n注：用户在取费设置中调整政策文件时均按最新版本调整。";
		if (DialogAssistant.openQuestion(String.format(template, fileNames)) != Window.OK) {
			return;
		}
		
		showProgreessDialog4UpdatePolicy(project, toUpdateFiles);
	}

	/**
	 * 生成格式为：可更新的政策文件名称：备注
	 * @param factory 政策源文件
	 * @param toUpdateFiles 可更新的政策文件
	 * @return 可更新的政策文件名称：备注
	 */
	private String genFileMessage(PolicySourceFactory factory, List<String> toUpdateFiles) {
		// Names that have no PolicyFile in the factory are dropped, and a file with a message
		// becomes name：message. Example: file A with message x and file B without one give " *
		// A：x\n * B".
		List<String> messages = new ArrayList<String>();
		for (String updateFile : toUpdateFiles) {
			PolicyFile policyFile = factory.getPolicyByName(updateFile);
			if (policyFile == null) {
				continue;
			}
			String msg = policyFile.getMessage();
			if (StringUtil.isStringEmptyOrNull(msg)) {
				messages.add(updateFile);
			} else {
				messages.add(updateFile + "：" + msg);
			}
		}
		return " * " + StringUtil.join(messages, "\n * ");
	}

	/**
	 * 显示进度条
	 * @param project 工程
	 * @param toUpdateFiles 可更新的政策文件名称
	 */
	private void showProgreessDialog4UpdatePolicy(final Project project, final List<String> toUpdateFiles) {
		// The dialog is not cancelable and runs the task forked. The task re-executes the policy
		// executor, taking the project's current policy files, remapped to the factory's versions,
		// as the selection and the outdated files as the ones to adjust. Exceptions from the run
		// are discarded, and views other than reports are refreshed in every case.
		ProgressDialog progress = new ProgressDialog((Shell) null, "升级政策文件");
		progress.setCancelable(false);
		try {
			progress.run(true, false, new IRunnableWithProgress() {
				
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					// -1 is IProgressMonitor.UNKNOWN, so the monitor shows progress with no known
					// total.
					monitor.beginTask("升级中……", -1);
					
					PolicyExecutor executor = project.getExecutor();
					List<PolicyFile> files = executor.getLastPolicyFiles();
					// The selection is rebuilt from the factory by name, so execution uses the
					// factory's PolicyFile objects rather than the ones stored in the project.
					List<PolicyFile> selectedFiles = getSelectedPolicyFiles(project.getCostQuotaName(), files);
					
					List<PolicyFile> adjustFiles = getAdjustPolicyFiles(project.getCostQuotaName(), toUpdateFiles);
					project.getExecutor().execute(project, selectedFiles, adjustFiles);
					
					monitor.done();
				}
				
			});
		} catch (Exception e) {
		}
		ProjectViewUtils.refreshViewsExceptReport();
	}
	
	/**
	 * Looks each name up in the factory for the standard and keeps the hits in input order;
	 * unknown names are skipped, and a missing factory gives an empty list.
	 */
	private List<PolicyFile> getAdjustPolicyFiles(String costQuotaName, List<String> toUpdateFiles) {
		List<PolicyFile> adjustFiles = new ArrayList<PolicyFile>();
		PolicySourceFactory factory = PolicySourceFactory.get(costQuotaName);
		if (factory != null) {
			for (String fileName : toUpdateFiles) {
				PolicyFile selectedFile = factory.getPolicyByName(fileName);
				if(selectedFile != null){
					adjustFiles.add(selectedFile);
				}
			}
		}else{
			return adjustFiles;
		}
		return adjustFiles;
	}

	/**
	 * 获取工程中被选中使用的政策文件列表
	 * @param costQuotaName 定额标准名称
	 * @param files 原政策文件
	 * @return
	 */
	private List<PolicyFile> getSelectedPolicyFiles(String costQuotaName, List<PolicyFile> files) {
		// Maps each given PolicyFile to the factory entry with the same name; files the factory
		// lacks are dropped, and when no factory exists the list comes back empty.
		List<PolicyFile> selectedFiles = new ArrayList<PolicyFile>();
		PolicySourceFactory factory = PolicySourceFactory.get(costQuotaName);
		if (factory != null){
			for (PolicyFile file : files) {
				PolicyFile selectedFile = factory.getPolicyByName(file.getName());
				if(selectedFile != null){
					selectedFiles.add(selectedFile);
				}
			}
		}else{
			return selectedFiles;
		}
		return selectedFiles;
	}
	
	/**
	 * 控制状态重置
	 * @param project
	 */
	private void setMenubarStatus(Project project) {
		// Sets the checked state of the audit, control and bid mode actions, and several action
		// enablements, from the opened project's flags.
		Action action = ActionInternalUtil.getAction("com.drametia.atom.shell.CostAuditExecuteAction");
		if (action != null) {
			action.setChecked(project.isInAuditing());
		}
		action = ActionInternalUtil.getAction("com.drametia.atom.shell.CostControlExecuteAction");
		if (action != null) {
			action.setChecked(project.isInControlling());
		}
		action = ActionInternalUtil.getAction("com.drametia.atom.shell.CostBidExecuteAction");
		if (action != null) {
			action.setChecked(project.isInBiding());
		}
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.AssignAuditExecuteAction", project.isInAuditing());
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.Budget2ControlAction", project.isInModel());
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.ControlEditLockAction", project.isInModel());
		// Each lock flag that is set on the project turns the matching UI lock on.
		if(project.isAQWMSGFLock()){
			CostControlExecuteAction.changeUIControlLockState(LockRuleManager.LockRuleType.AQWM,true);
		}
		if(project.isZLJNZGJLock()){
			CostControlExecuteAction.changeUIControlLockState(LockRuleManager.LockRuleType.QT,true);
		}
		
		// One ActionOperation is reused: each toggle sets the action ids, asks the switcher about
		// the named function, then clears the ids so they do not carry into the next toggle.
		ActionOperation operation = new ActionOperation();
		operation.set(new String[] {"com.drametia.atom.shell.ui.action.ExportRecordFeatureAction"});
		FunctionSwitcher switcher = FunctionSwitcherFactory.getFuncSwitch();
		switcher.toggleFunction(operation, "导出业绩备案");
		operation.clear();
		operation.set(new String[] {"com.drametia.atom.shell.ui.action.SettingAccessAction"});
		switcher.toggleFunction(operation, "设置工程权限");
		operation.clear();
		
		// For list-calculation projects both export actions are disabled outright; otherwise their
		// enablement is left to the function switcher.
		if(project.isSListingCalcType()){
			ActionInternalUtil.setActionEnable("com.drametia.mole.zb.exportZBFileAction", false);
			ActionInternalUtil.setActionEnable("com.drametia.mole.zb.exportTBFileAction", false);
		}else{
			operation.set(new String[] {"com.drametia.mole.zb.exportTBFileAction", "com.drametia.mole.zb.exportZBFileAction"});
			switcher.toggleFunction(operation, "导出TB投标文件");
			operation.clear();
		}
		
		operation.set(new String[] { "com.drametia.mole.bid.exportlistAction" });
		switcher.toggleFunction(operation, " 导出XML招标清单");
		operation.clear();
		operation.set(new String[] { "com.drametia.mole.bid.exportctrllistAction" });
		switcher.toggleFunction(operation, "导出XML招标控制价");
		operation.clear();
		operation.set(new String[] { "com.drametia.mole.bid.exportbidlistAction" });
		switcher.toggleFunction(operation, "导出XML投标报价");
		operation.clear();
		
		
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.fallEffect", false);
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.fallEffectRelation", false);
		// Undo and redo start disabled here; the command-history callbacks below refresh them
		// afterwards.
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.UndoAction", false);
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.RedoAction", false);
		
		//是否是17清单定额
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.delconcretefee", project.is17CostQuota());
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.concretefee", project.is17CostQuota());
		
		
		// Registers this object with the project's command history, so notifyExecute, notifyUndo
		// and notifyRedo fire for edits in this project.
		CommandHistoryManager.getInstance().addListener(project, this);
	}
	
	
	private void checkProjectCalc(Project project) {
		// A project not marked as calculated is recalculated after an informational notice; the
		// second notice, asking the user to save manually, appears only if calc leaves the project
		// marked as calculated.
		if(!project.isCalced())
		{
			DialogAssistant.openInfomation("工程上次打开未计算完毕，点击确定进行重算！");
			project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
			project.calc();
			if(project.isCalced())DialogAssistant.openInfomation("工程重算完毕，请及时手动保存工程！");
		}
	}

	/**
	 * 判断该工程中引用的文件名称，是否在文件夹中存在
	 * @param project 工程
	 */
	private void checkRelateFile(Project project) {
		// Runs in order: missing policy files, then the supplement-document check, then price
		// files with a possible download.
		checkPolicyFile(project);
		checkPolicy28File(project);
		checkMonFile(project);
	}
	
	private void downloadFile()
	{
		// Runs forked in a non-cancelable progress dialog: it asks MonfileCtrl which names in
		// unExistFiles can be downloaded, then downloads each result in turn. It relies on
		// checkMonFile having filled unExistFiles, and exceptions are only printed.
		ProgressDialog dialog = new ProgressDialog(Display.getDefault().getActiveShell(),"查找并下载不存在的文件");
		try 
		{
			dialog.run(true, false,
					new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor)
						throws InvocationTargetException,
						InterruptedException {
							monitor.beginTask("查找并下载中…", IProgressMonitor.UNKNOWN);
									List<com.drametia.workbench.download.model.MonFile> downLoadMonfile = com.drametia.workbench.download.util.MonfileCtrl.getDownLoadMonfile(unExistFiles);
									if(!CollectionUtil.isEmpty(downLoadMonfile)){
										for (com.drametia.workbench.download.model.MonFile monFile : downLoadMonfile) {
											com.drametia.workbench.download.util.MonfileCtrl.downloadMonfile(monFile);
										}
									}
							monitor.done();
						}
					});
		}
		 catch (InvocationTargetException e) {
				e.printStackTrace();
		}
		 catch (InterruptedException e) {
				e.printStackTrace();
		}
	}
	
	/**
	 * 检查工程是否应用了闽建筑函[2014]156号文而未应用其补充发文闽建价[2015]28号文
	 * @param project 工程
	 */
	private void checkPolicy28File(Project project) {
		// Scanning needs a policy source for the project's cost-quota standard. It looks for the
		// base document and its supplement among the project's current policy files by exact name,
		// and stops early once both are found.
		PolicyExecutor executor = project.getExecutor();
		List<PolicyFile> files = executor.getLastPolicyFiles();
		if (files == null || files.isEmpty()) {
			return;
		}
		
		PolicySourceFactory factory = PolicySourceFactory.get(project.getCostQuotaName());
		boolean is156 = false;
		boolean is28 = false;
		if(factory != null){
			for (PolicyFile file : files) {
				String name = StringUtil.getStringWhetherNull(file.getName());
				if(StringUtil.sameStr(name, "闽建筑函[2014]156号文")){
					is156 = true;
				}
				if(StringUtil.sameStr(name, "闽建价[2015]28号文")){
					is28 = true;
				}
				if(is156 && is28){
					break;
				}
			}
		}
		// The question is asked only when the base document is applied without its supplement: OK
		// applies the supplement, and any other answer sets the policy scheme to personal through
		// refreshScheme.
		if(is156 && !is28)
		{
			int result = DialogAssistant.openQuestion("闽建筑函[2014]156号文有补充发文闽建价[2015]28号文，是否应用？");
			if(result == Window.OK)
			{
				apply28Policy(project);
			}
			else
				refreshScheme(project);
		}
	}
	
	/**
	 * 自动查找信息价文件.
	 */
	private void checkMonFile(Project project) 
	{
		// The shared list is cleared first so that names found for a previously opened project do
		// not carry over.
		unExistFiles.clear();
		MaterialList materialList = project.getMaterialList();
		if(materialList == null)
		{
			return;
		}
		
		MaterialPriceSrcs mpriceSrcs = materialList.getMpriceSrcs();
		// The price-source list is compacted against the project before each file is checked;
		// every missing name goes into unExistFiles.
		mpriceSrcs.compactMonList(project);
		for (MonFile mon : mpriceSrcs.getMonFileList()) {
			checkOneMonFile(mon);
		}
		StringBuilder sbMoon;
		IPrivilegeService uiService = (IPrivilegeService)ServiceFactory.createService(IPrivilegeService.class);
		if(unExistFiles.size() > 0)
		{
			sbMoon = new StringBuilder();
			sbMoon.append("以下信息价不存在：\n");
			// At most six names are shown; with more, the first six are followed by an ellipsis.
			// Example: eight missing files show names one to six followed by "……".
			if(unExistFiles.size() > 6)
			{
				List<String> dispFies = unExistFiles.subList(0, 6);
				sbMoon.append(StringUtil.join(dispFies,"\n") + "……");
			}else{
				sbMoon.append(StringUtil.join(unExistFiles,"\n"));
			}
			sbMoon.append("\n").append("是否要下载信息价？");
			int confirm = DialogAssistant.openQuestion(sbMoon.toString());
			if(confirm == Window.OK)
			{
				// The download starts only when ServerConnectUtil reports a connection; otherwise
				// the method returns without a message.
				if(!ServerConnectUtil.isConnect())
					return;
				downloadFile();
			}
		}else if(GlobalParams.getParams().getBoolParam("CHK_MONFILE_WHEN_OPENPRJ", false)){
			if(uiService == null || uiService.getLoginStyle() == null || ServerConnectUtil.isConnect())
			{
				// Price files are checked first, and the machine-shift list is checked only when
				// they report no update; isMon records which list the message names.
				boolean isMon = true;
				MonfileCtrl monfileCtrl = new MonfileCtrl();
				String newFile = monfileCtrl.checkMonFileUpdate(project.getMonList(), isMon);
				if (StringUtil.isStringEmptyOrNull(newFile)) {
					isMon = false;
					newFile = monfileCtrl.checkMonFileUpdate(project.getJxtbList(), isMon);
				}
				
				if(!StringUtil.isStringEmptyOrNull(newFile) && DialogAssistant.openQuestion(new StringBuilder(isMon ? "信息价" : "机械台班").append("有更新，是否前往更新？").toString()) == Window.OK)
					LauncherUtil.showLauncherFunc(ShellUtils.getActiveShell(), "monfileDownload");
			}
		}
	}
	
	/**
	 * 检查文件是否存在。
	 * @param mon
	 */
	private void checkOneMonFile(MonFile mon) {
		// A file that passes the re-check is finished. Otherwise it is recorded as missing when it
		// is still marked as existing or when there are no archived files, and only the remaining
		// case tries to restore it from the archive.
		if (mon.reCheckMonFileExist()) {
			return;
		}
		ZipExportEngine zipExportEngine = new ZipExportEngine();
		List<File> pigonholeFile = zipExportEngine.getPigonholeFile();
		if (mon.isFileExist() || CollectionUtil.isEmpty(pigonholeFile)) {
			unExistFiles.add(mon.getName());
		}else{
			dealWithPigonholeFile(mon, zipExportEngine, pigonholeFile);
		}
	}

	/**
	 * 处理存储文件
	 * @param mon 信息价
	 * @param zipExportEngine 文件抽取压缩及关联信息获取工具
	 * @param pigonholeFile 文件列表
	 */
	private void dealWithPigonholeFile(MonFile mon,
			ZipExportEngine zipExportEngine, List<File> pigonholeFile) {
		// Each archived file whose name equals the MonFile's file name is copied into the
		// month-file directory and deleted from where it was extracted, and the MonFile is marked
		// as existing. The archive is then rebuilt and the export directory removed, whether or
		// not a match was found. This method records getMonFileName, whereas checkOneMonFile
		// records getName.
		String monFileName = mon.getMonFileName();
		for (File file : pigonholeFile) {
			if(!file.getName().equals(monFileName)){
				continue;
			}
			FileUtil.copyFile(file, new File(SystemPathInfo.getMonthFilePath() + File.separator + file.getName()));
			try {
				file.delete();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			mon.setFileExist(true);
		}
		zipExportEngine.zipNewPigonholeFile(SystemPathInfo.getPigonholePath());
		zipExportEngine.deleteExportDir();
		if(!mon.isFileExist()){
			unExistFiles.add(monFileName);
		}
	}
	
	/**
	 * 检查政策文件在工程中是否存
	 * @param project 工程
	 */
	private void checkPolicyFile(Project project) {
		// Lists every policy file with a non-empty name that the factory does not contain, one per
		// line using the PolicyFile's string form; with no factory nothing is reported. A single
		// notice shows them all, with a heading inserted at the front.
		StringBuilder sb = new StringBuilder();
		PolicyExecutor executor = project.getExecutor();
		List<PolicyFile> files = executor.getLastPolicyFiles();
		if (files == null || files.isEmpty()) {
			return;
		}
		PolicySourceFactory factory = PolicySourceFactory.get(project.getCostQuotaName());
		if(factory != null){
			for (PolicyFile file : files) {
				String name = StringUtil.getStringWhetherNull(file.getName());
				if ("".equals(name)) {
					continue;
				}
				if (!factory.containsPolicy(name)) {
					sb.append(file);
					sb.append("\n");
				}
			}
		}
		if (sb.length() > 0) {
			sb.insert(0,"以下政策文件不存在：\n");
			DialogAssistant.openInfomation(sb.toString());
		}
	}
	
	/**
	 * 应用闽建价[2015]28号文
	 * @param project 工程
	 */
	private void apply28Policy(Project project) {
		// Builds the execution input: the supplement first, marked as selected and as the only
		// file to adjust, followed by the factory versions of all currently applied files, also
		// marked as selected.
		PolicyExecutor executor = project.getExecutor();
		//过滤出取费中选中的政策列表
		List<PolicyFile> selectPolicyFiles = new ArrayList<PolicyFile>();
		selectPolicyFiles.addAll(executor.getLastPolicyFiles());
		// Nothing runs when no files are applied, when no factory exists, or when the factory
		// lacks the supplement.
		if(CollectionUtil.isEmpty(selectPolicyFiles)){
			return;
		}

		List<PolicyFile> adjustFiles = new ArrayList<PolicyFile>();
		List<PolicyFile> files = new ArrayList<PolicyFile>();
		PolicySourceFactory factory = PolicySourceFactory.get(project.getCostQuotaName());
		if(factory == null){
			return;
		}
		
		PolicyFile policy = factory.getPolicyByName("闽建价[2015]28号文");
		if(policy == null){
			return;
		}
		policy.setSelected(true);
		adjustFiles.add(policy);
		files.add(policy);
		
		for (PolicyFile file : selectPolicyFiles) {
			PolicyFile origFile = factory.getPolicyByName(file.getName());
			if(origFile != null){
				origFile.setSelected(true);
				files.add(origFile);
			}
		}
		executor.execute(project,files, adjustFiles);
		ProjectViewUtils.refreshFocusTabItem();
	}

	private void refreshScheme(Project project)
	{
		// Only a non-empty POLICY_SCHEME value is changed: any value other than PERSONAL_SCHEME
		// becomes PERSONAL_SCHEME, and an empty or missing value is left as it is.
		String projectScheme = project.getProjectParam().getStringParam("POLICY_SCHEME");
		if(!StringUtil.isStringEmptyOrNull(projectScheme))
		{
			if(!PolicySchemeManage.PERSONAL_SCHEME.equals(projectScheme))
			{
				project.getProjectParam().setStringParam("POLICY_SCHEME", PolicySchemeManage.PERSONAL_SCHEME);
			}
		}
		else
			return;
	}

	/**
	 * 变更编辑器面板相关按钮禁用和启用状态
	 */
	@Override
	public void notifyExecute(Object object, Result result) {
		// Only successful command results refresh the undo/redo toolbar state and tooltips; failed
		// ones leave them as they were. notifyRedo and notifyUndo follow the same path.
		if (result.success()) {
			ToolbarStatusHelper.refreshUndoRedoAction();
			updateActionText();
		}
	}

	@Override
	public void notifyRedo(Object object, Result result) {
		if (result.success()) {
			ToolbarStatusHelper.refreshUndoRedoAction();
			updateActionText();
		}
	}

	@Override
	public void notifyUndo(Object object, Result result) {
		if (result.success()) {
			ToolbarStatusHelper.refreshUndoRedoAction();
			updateActionText();
		}
	}

	/**
	 * Clearing the history triggers no refresh here.
	 */
	@Override
	public void notifyClear() {
		
	}
	
	private void updateActionText(){
		// Each & in the command descriptions is replaced by six before the text is set as the
		// tooltip; for example A&B becomes A&&&&&&B.
		ActionInternalUtil.setToolTipText("com.drametia.atom.shell.RedoAction", CommandHistoryManager.getInstance().getRedoDescription().replace("&", "&&&&&&"));
		ActionInternalUtil.setToolTipText("com.drametia.atom.shell.UndoAction", CommandHistoryManager.getInstance().getUndoDescription().replace("&", "&&&&&&"));
	}
}
