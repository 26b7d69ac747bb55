/*
 * Opens a chosen project in the workbench, starting from its ProjectDataModel. run first checks
 * that the file exists, reuses a helper that is already open, enforces the open-project limit,
 * sends .ba files to a separate action and asks for a password. Only then does it open the
 * project, either directly or through the audit listener. openProject resolves any autosave copy,
 * registers and loads a ProjectHelper, shows its views, sets menu state and, for editable
 * projects, runs relation, policy, price-file, rate and material checks, then recalculates if
 * needed. The success flag and the unExistFiles list are instance state shared across these steps.
 * The instance also stays registered with the command history to refresh undo and redo.
 */
package com.drametia.mole.molemanager.ui.action;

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
import com.drametia.basic.ui.action.HAction;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.ICommandListener;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.mole.filemanager.intf.IPrivilegeSupport;
import com.drametia.mole.molemanager.ui.action.audit.AuditOpenListener;
import com.drametia.mole.molemanager.ui.action.audit.AuditProjectExtendIntf;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Both performs the open and, through setMenubarStatus, registers itself as a command-history
 * listener for the opened project, so the notify methods below keep undo/redo state current after
 * run has finished.
 */
public class OpenSelectProjectAction extends HAction implements ICommandListener, IPrivilegeSupport ,ActionFactory.IWorkbenchAction {

    /**
     * Project to open; runOpen returns at once, with success false, when this is null.
     */
    private ProjectDataModel pdm;
    /**
     * A required password is asked for only when this is true; when it is false the password step
     * passes without a prompt.
     */
    private boolean isAuthor = true;
    /**
     * Passed to the new ProjectHelper and to OpenBAPrjAction; a read-only helper skips every
     * post-open check in openProjectDetailView.
     */
    private boolean readOnly = false;
    /**
     * Reset at the start of each open and set true only when the project was already open or the
     * direct open path succeeded.
     */
    private boolean success = false;
    /**
     * A value of 1 routes the open through AuditOpenListener; any other value opens directly.
     */
    private int auditType = 0;

    /**
     * Reports the outcome of the most recent run; on the audit and .ba paths it stays false.
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Defaults: isAuthor true, readOnly false, auditType 0.
     */
    public OpenSelectProjectAction(ProjectDataModel pdm) {
        this(pdm, true, false);
    }

    /**
     * Editable, author open with a caller-chosen audit type.
     */
    public OpenSelectProjectAction(ProjectDataModel pdm, int auditType) {
        this(pdm, true, false, auditType);
    }

    /**
     * Uses audit type 0, so the project is opened directly without the audit listener.
     */
    public OpenSelectProjectAction(ProjectDataModel pdm, boolean isAuthor, boolean readOnly) {
        this(pdm, isAuthor, readOnly, 0);
    }

    /**
     * All other constructors end here; nothing is loaded until run is called.
     */
    public OpenSelectProjectAction(ProjectDataModel pdm, boolean isAuthor, boolean readOnly, int auditType) {
        this.pdm = pdm;
        this.isAuthor = isAuthor;
        this.readOnly = readOnly;
        this.auditType = auditType;
    }

    /**
     * 超过软件规定最大打开工程数
     */
    private boolean overMaxProject() {
        // The limit itself is decided by the manager; a true result stops runOpen before anything
        // is loaded.
        return ProjectHelperManager.getInstance().overMaxCntPrj();
    }

    /**
     * Reached only when the open limit is hit. It acts only on newly created projects, and only
     * when ApplicationInfo.isTBVersion is set.
     */
    private void bidHandle(ProjectDataModel pdm) {
        boolean isNewCreate = pdm.isNewCreate();
        if (!isNewCreate) {
            return;
        }

        if (ApplicationInfo.isTBVersion) {
            handleProject(pdm);
        }
    }

    /**
     * Registers an editable helper, loads the project and then unregisters the helper, so the
     * project is loaded once without remaining in the open list. A RemoteBusinessException from
     * the load is swallowed, and the helper is removed in both cases.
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
     * Fires the SHOW event for the helper's project before running OpenViewAction on its current
     * data model. Both the reuse path and openProjectDetailView use it.
     */
    public static void showProjectDetailView(ProjectHelper openHelper) {
        ProjectHelperManager.getInstance().notifyListeners(openHelper.getProject(), ProjectEvent.SHOW);//加载对应视图
        OpenViewAction openViewAction = new OpenViewAction(openHelper.getCurPrjDataModel());
        openViewAction.run();
    }

    /**
     * The service decides from the stored password whether any check is needed. When a check is
     * needed, only authors get the password dialog, and non-authors pass through.
     */
    private boolean doAuthPwd(){
        IProjectOptService pwdService = ServiceFactory.createService(IProjectOptService.class);
        boolean isNeedcheckPwd = pwdService.isNeedcheckPwd(pdm.getPassWord());
        if(!isNeedcheckPwd){
            return true;
        }
        if(isAuthor){
            if (!checkPassword(pdm))
                return false;
        }

        return true;
    }
    @Override
    public void run() {
        runOpen();
    }

    private void runOpen() {
        // Cleared first so that every early return below reports failure.
        success = false;
        if (pdm == null)
            return;
        String openFilePath = pdm.getPath();

        // 文件存在校验
        if (!FileUtil.fileExist(openFilePath)) {
            // Only an answer of 0 continues; the rest of the open then proceeds with the same
            // path.
            if (DialogAssistant.openQuestion("工程文件不存在,是否重新创建工程？") != 0) {
                return;
            }
        }

        // A project that is already open only has its views brought forward, so a second helper is
        // never created for the same data model.
        ProjectHelper openHelper = ProjectHelperManager.getInstance().getProjectHelper(pdm);
        if (openHelper != null) {
            showProjectDetailView(openHelper);
            success = true;
            return;
        }

        // Checked after the reuse case, so switching to an already open project still works when
        // the limit is reached.
        if (overMaxProject()) {
            // 超过最大打开工程数
            bidHandle(pdm);
            DialogAssistant.openInfomation("超过允许打开的最大工程数，请关闭部分工程后打开。");

            return;
        }

        // The extension is compared case-insensitively. .ba files skip the password and audit
        // steps, and success stays false on this path.
        if (".ba".equals(FileUtil.getFileExtension(openFilePath).toLowerCase())) {
            new OpenBAPrjAction(openFilePath, readOnly).run(); // 单文件打开转至单文件打开处理
            ProjectViewUtils.refreshFocusTabItem();
            return;
        }

        // The password is checked before any helper is created, so a rejected password leaves the
        // manager unchanged.
        if(!doAuthPwd()){
            return;
        }

        if(this.auditType == 1){
            auditOpenProject();
        }else{
            // The audit path does not set success, because the opening happens inside the listener
            // callback.
            success = openProject(pdm);
        }

        // Runs after both the audit path and the direct path, whatever their result.
        ProjectViewUtils.refreshFocusTabItem();
    }

    /**
     * Wraps openProject in an SWT Listener and passes it to AuditOpenListener, then fires that
     * listener with an empty Event. Whether openProject runs is up to AuditOpenListener, and its
     * boolean result is discarded.
     */
    private void auditOpenProject() {
        Listener listener = new Listener() {
            public void handleEvent(Event event) {
                openProject(pdm);
            }
        };

        AuditOpenListener auditListener = new AuditOpenListener(new Listener[] { listener }, new AuditProjectExtendIntf());
        auditListener.handleEvent(new Event());
    }

    /**
     * 恢复自动保存工程文件
     */
    private void resumeAutosaveFile() {
        // Overwrites the project file at pdm.getPath() with the disaster-recovery copy, so the
        // later load reads the recovered data.
        File autoSaveFilePath = AutoSaveUtils.genAutoSaveDisasterFilePath(pdm);
        FileUtil.copyFile(autoSaveFilePath, new File(pdm.getPath()));
    }

    private boolean openProject(ProjectDataModel pdm) {
        // Must come before loadProject so that a restored file is the one that gets loaded.
        boolean needCalcu = procAutoSaveProjectFile(pdm);
        boolean result = loadProject(pdm);
        if (!result)
            return result;

        result = openProjectDetailView(pdm);

        // Runs after the views are open; callProjectCalc looks up the helper that loadProject
        // registered.
        callProjectCalc(pdm, needCalcu);

        return result;
    }

    /**
     * 检测自动保存文件，恢复工程文件
     *
     * @param pdm ProjectDataModel
     * @return true为需要工程重算false不需要工程重算
     */
    private boolean procAutoSaveProjectFile(ProjectDataModel pdm) {
        // Stays false when no autosave copy exists, so a normal open never triggers a
        // recalculation here.
        boolean needCalcu = false;// 是否需要重算

        if (!AutoSaveUtils.isAutoSaveDisasterFileExist(pdm)) {
            return needCalcu;
        }
        String strSaveTime = AutoSaveUtils.getAutoSaveTime(pdm);
        int index = DialogAssistant.showConfirm(MessageFormat.format("此工程文件上次打开后未正常关闭，确定恢复工程文件？\n选择【确定】恢复工程文件（保存时间：{0}）\n选择【取消】删除自动保存的工程文件副本。", strSaveTime));
        // Answer 0 restores the copy and asks for a recalculation; any other answer keeps the
        // current file.
        if (index == 0) {
            resumeAutosaveFile();
            needCalcu = true;
        }
        // 删除自动保存的恢复文件
        AutoSaveUtils.deleteAutoSaveFile(pdm);

        return needCalcu;
    }

    private boolean loadProject(ProjectDataModel pdm) {
        ProjectHelperManager manager = ProjectHelperManager.getInstance();
        // Remembered so the active project can be restored if this load fails.
        int preID = manager.getActiveProjectBrfID();

        ProjectHelper projectHelper = new ProjectHelper(pdm);
        projectHelper.setReadOnly(readOnly);
        // The helper is registered and made active before loading. For example, if project 3 is
        // active and the new helper gets id 5 but loading throws, the helper is removed and
        // project 3 becomes active again.
        int curPrjID = manager.addProjectHelper(projectHelper);
        manager.setActiveProjectBrfID(curPrjID);

        try {
            manager.loadProject(projectHelper);
            return true;
        } catch (Exception e) {
            // Any exception, not only business ones, is shown to the user as its message and
            // turned into a false result.
            DialogAssistant.openInfomation(e.getMessage());
            manager.removeProjectHelper(projectHelper);

            manager.setActiveProjectBrfID(preID);
            return false;
        }
    }

    /**
     * Does nothing unless an autosave copy was restored. Otherwise it sends the DOWNMSG
     * notification before calc, and it expects the helper for pdm to be registered.
     */
    private void callProjectCalc(ProjectDataModel pdm, boolean needCalcu) {
        if (!needCalcu) {
            return;
        }
        Project project = ProjectHelperManager.getInstance().getProjectHelper(pdm).getProject();
        project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
        project.calc();
    }

    /**
     * An unencrypted project passes without a dialog; an encrypted one passes only when the dialog
     * returns 0.
     */
    private boolean checkPassword(ProjectDataModel pdm) {
        boolean result = false;
        CheckPasswordDialog dialog = new CheckPasswordDialog(com.drametia.basic.ui.util.ShellUtils.getActiveShell(), pdm);
        if (dialog.isEncrypted()) {
            if (dialog.open() == 0) {
                result = true;
            }
        } else {
            result = true;
        }

        return result;
    }

    private boolean openProjectDetailView(ProjectDataModel pdm) {
        // Returns false only when no helper is registered; every other path returns true, whatever
        // the checks find.
        ProjectHelper projectHelper = ProjectHelperManager.getInstance().getProjectHelper(pdm);
        if (projectHelper == null)
            return false;

        showProjectDetailView(projectHelper);

        Project project = projectHelper.getProject();

        setMenubarStatus(project);

        // Views and menu state apply to every project, but everything after this is done only for
        // editable projects.
        if (projectHelper.isReadOnly()) {
            return true; // 浏览模式下不需要进行校验处理
        }

        // Missing policy files, the supplementary policy and price files are checked before the
        // recalculation check and before the policy update offer.
        checkRelateFile(project);

        checkProjectCalc(project);

        CostQuotaVerManager.trySyncToNewVersion(project);

        updatePolicyFileIfNeed(project);

        updateMonFileOnNeed(project);

        // A missing region only produces a message; opening continues.
        if (isEmptyPrjArea(project)) {
            DialogAssistant.openInfomation("工程未设置地区，请到工程概况中设置地区。");
        }
        updateGCDBFOnNeed(project);

        dealBCQuotaAdjust(project);

        MaterialList materialList = project.getMaterialList();
        // Codes are upper-cased first, so the duplicate search runs on upper-cased codes.
        materialList.upcaseMaterialCode();

        if (materialList.existSameCode()) {
			Map<String, List<Material>> mateGrps = materialList.getSameCodeMateList();
			SameCodeMateDealer dealer = new SameCodeMateDealer(mateGrps);
			ProblemListing[] problemListings = dealer.genSameCodeProblemListings();
			// With no problem listings, duplicates are resolved automatically. Otherwise the
			// dialog lets the user act, and if it does not return 0 the automatic handling of
			// unreferenced duplicates still runs.
			if (CollectionUtil.isEmpty(problemListings)) {
				dealer.dealNoRefSameCodeMate(project, materialList);
			} else {
				SameCodeMateProcessDialog dialog = new SameCodeMateProcessDialog(
						ShellUtils.getActiveShell(), project, dealer,problemListings);
				if (dialog.open() != 0)
					dealer.dealNoRefSameCodeMate(project, materialList);
			}
		}
        return true;
    }

    private void setMenubarStatus(Project project) {
        // Each mode toggle is looked up by id and updated only when it exists, so a missing action
        // is skipped.
        Action action = ActionInternalUtil.getAction("com.drametia.atom.shell.CostAuditExecuteAction");
        if (action != null)
            action.setChecked(project.isInAuditing());

        action = ActionInternalUtil.getAction("com.drametia.atom.shell.CostControlExecuteAction");
        if (action != null)
            action.setChecked(project.isInControlling());

        action = ActionInternalUtil.getAction("com.drametia.atom.shell.CostBidExecuteAction");
        if (action != null)
            action.setChecked(project.isInBiding());

        // Enablement of the audit-assign action follows the audit mode; the two control-related
        // actions follow isInModel.
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.AssignAuditExecuteAction", project.isInAuditing());
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.Budget2ControlAction", project.isInModel());
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.ControlEditLockAction", project.isInModel());

        // Locks are only switched on here; a project without the flag does not switch a lock off.
        if (project.isAQWMSGFLock())
            CostControlExecuteAction.changeUIControlLockState(LockRuleManager.LockRuleType.AQWM, true);
        if (project.isZLJNZGJLock())
            CostControlExecuteAction.changeUIControlLockState(LockRuleManager.LockRuleType.QT, true);

        // One ActionOperation is reused for every switcher call and cleared after each toggle, so
        // ids from one call do not carry into the next.
        ActionOperation operation = new ActionOperation();
        operation.set(new String[] { "com.drametia.atom.shell.ui.action.ExportRecordFeatureAction" });// 导出业绩备案
        FunctionSwitcher switcher = FunctionSwitcherFactory.getFuncSwitch();
        switcher.toggleFunction(operation, "导出业绩备案");
        operation.clear();
        operation.set(new String[] { "com.drametia.atom.shell.ui.action.SettingAccessAction" });// 设置工程权限
        switcher.toggleFunction(operation, "设置工程权限");
        operation.clear();

        // In this calculation type both ZB and TB exports are disabled outright. Otherwise
        // FunctionSwitcher decides on them together.
        if (project.isSListingCalcType()) {
            ActionInternalUtil.setActionEnable("com.drametia.mole.zb.exportZBFileAction", false);// 屏蔽导出ZB
            ActionInternalUtil.setActionEnable("com.drametia.mole.zb.exportTBFileAction", false);// 屏蔽导出TB
        } else {
            operation.set(new String[] { "com.drametia.mole.zb.exportTBFileAction", "com.drametia.mole.zb.exportZBFileAction" });
            switcher.toggleFunction(operation, "导出TB投标文件");
            operation.clear();
        }
        operation.set(new String[] { "com.drametia.mole.bid.exportlistAction" });// 导出XML招标清单
        switcher.toggleFunction(operation, " 导出XML招标清单");
        operation.clear();

        operation.set(new String[] { "com.drametia.mole.bid.exportctrllistAction" });// 导出XML招标控制价
        switcher.toggleFunction(operation, "导出XML招标控制价");
        operation.clear();

        operation.set(new String[] { "com.drametia.mole.bid.exportbidlistAction" });// 导出XML投标报价
        switcher.toggleFunction(operation, "导出XML投标报价");
        operation.clear();

        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.fallEffect", false);
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.fallEffectRelation", false);

        // Undo and redo start disabled and are re-enabled only through the command notifications
        // handled below.
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.UndoAction", false);
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.RedoAction", false);

        // 仅17定额的工程启用删除商品砼、商品砼
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.delconcretefee", project.is17CostQuota());
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.concretefee", project.is17CostQuota());

        // From here on this instance receives command events for the project.
        CommandHistoryManager.getInstance().addListener(project, this);
    }

    /**
     * Sets each price file's usable flag from MonFileChecker.canAdd on its name. A null project,
     * material list or source list, or an empty file list, returns without any change.
     * changeStatus also calls this for every open project.
     */
    private void updateMonFileOnNeed(Project project) {
        if (project == null)
            return;
        MaterialList materialList = project.getMaterialList();
        if (materialList == null)
            return;
        MaterialPriceSrcs mpriceSrcs = materialList.getMpriceSrcs();
        if (mpriceSrcs == null)
            return;
        List<MonFile> monFileList = mpriceSrcs.getMonFileList();
        if (CollectionUtil.isEmpty(monFileList))
            return;
        for (MonFile monFile : monFileList) {
            boolean canAdd = MonFileChecker.canAdd(monFile.getName());
            monFile.setUseable(canAdd);
        }
    }

    private void updatePolicyFileIfNeed(Project project) {
        // A null factory means no policy source is known for the project's quota name, so no
        // update is offered.
        PolicySourceFactory factory = PolicySourceFactory.get(project.getCostQuotaName());
        if (factory == null)
            return;

        List<String> toUpdateFiles = factory.getNeedsUpdatePolicyFiles(project);
        if (CollectionUtil.isEmpty(toUpdateFiles))
            return;

        String fileNames = genFileMessage(factory, toUpdateFiles);
        String template = "工程中已应用的政策文件有新版本，是否更新政策文件？\n\n%s\n\n注：用户在取费设置中调整政策文件时均按最新版本调整。";

        // Only answer 0 starts the update.
        if (DialogAssistant.openQuestion(String.format(template, fileNames)) != 0)
            return;

        showProgreessDialog4UpdatePolicy(project, toUpdateFiles);
    }

    /**
     * Runs the update in a forked, non-cancelable progress dialog. Any exception from the dialog
     * is ignored, and views other than reports are refreshed in every case.
     */
    private void showProgreessDialog4UpdatePolicy(final Project project,final List<String> toUpdateFiles) {
        ProgressDialog progress = new ProgressDialog(null, "升级政策文件");
        progress.setCancelable(false);
        try {
            progress.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException {
                    monitor.beginTask("升级中……", -1);
                    PolicyExecutor executor = project.getExecutor();
                    // The currently applied files are replaced by the factory's instances with the
                    // same names, and the files named in toUpdateFiles become the adjust list; the
                    // executor then applies both.
                    List<PolicyFile> files = executor.getLastPolicyFiles();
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
     * Maps names to the factory's PolicyFile objects and skips names the factory does not know, so
     * ["A","B"] with only A known gives [A]. A null factory gives an empty list.
     */
    private List<PolicyFile> getAdjustPolicyFiles(String costQuotaName, List<String> toUpdateFiles) {
        List<PolicyFile> adjustFiles = new ArrayList<>();
        PolicySourceFactory factory  = PolicySourceFactory.get(costQuotaName);
        if(factory != null){
            for(String fileName :toUpdateFiles){
                PolicyFile selectedFile = factory.getPolicyByName(fileName);
                if(selectedFile != null){
                    adjustFiles.add(selectedFile);
                }
            }
            return adjustFiles;
        }
        return adjustFiles;
    }

    /**
     * Same mapping as getAdjustPolicyFiles, keyed by each given file's name; files not found in
     * the factory are dropped.
     */
    private List<PolicyFile> getSelectedPolicyFiles(String costQuotaName, List<PolicyFile> files) {
        List<PolicyFile> selectedFiles = new ArrayList<>();
        PolicySourceFactory factory  = PolicySourceFactory.get(costQuotaName);
        if(factory != null){
            for(PolicyFile file : files){
                PolicyFile selectedFile = factory.getPolicyByName(file.getName());
                if(selectedFile != null){
                    selectedFiles.add(selectedFile);
                }
            }
            return selectedFiles;
        }
        return selectedFiles;
    }

    /**
     * Builds one bulleted line per known file and adds its message after a full-width colon when
     * there is one. For example, A with message m and B with none give " * A：m\n * B". Unknown
     * names are left out.
     */
    private String genFileMessage(PolicySourceFactory factory, List<String> toUpdateFiles) {
        List<String> messages = new ArrayList<>();
        for (String updateFile : toUpdateFiles) {
            PolicyFile policyFile = factory.getPolicyByName(updateFile);
            if (policyFile == null)
                continue;

            String msg = policyFile.getMessage();
            if (StringUtil.isStringEmptyOrNull(msg)) {
                messages.add(updateFile);
            } else {
                messages.add(updateFile + "：" + msg);
            }
        }

        return " * " + StringUtil.join(messages, "\n * ");
    }

    private void checkProjectCalc(Project project) {
        // A project left uncalculated is recalculated at once; the second message appears only if
        // that calculation finishes.
        if (!project.isCalced()) {
            DialogAssistant.openInfomation("工程上次打开未计算完毕，点击确定进行重算！");
            project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
            project.calc();
            if (project.isCalced()) {
                DialogAssistant.openInfomation("工程重算完毕，请及时手动保存工程！");
            }
        }
    }

    /**
     * 定额调整需要判断,定额调整失效
     * @param project
     */
    private void dealBCQuotaAdjust(Project project) {
        List<Quota> quotas = project.getChildrenByClass(Quota.class);
        if (CollectionUtil.isEmpty(quotas))
            return;

        for (Quota quota : quotas) {
            if (quota.isSysQuota())
                continue;

            updateBCQuotaMemoto(quota);
        }
    }

    private void updateBCQuotaMemoto(Quota quota) {
        quota.clearMemoto();
        quota.setQuotaAdjustList(null);
    }
    private void updateGCDBFOnNeed(Project project){
        // Looks at the GCDBF item of the QT cost tab in each spec listing; listings without that
        // tab or item are skipped.
        List<SpecListing> specs = project.getChildrenByClass(SpecListing.class);
        if (CollectionUtil.isEmpty(specs))
            return;
        List<FlatCalcCostItem> difGCDBFItems = new ArrayList<FlatCalcCostItem>();
        for (SpecListing spec : specs) {
            CostTab qtCT = spec.getCostTabByCode("QT");
            if(qtCT == null)
                continue;
            int indexByCode = qtCT.getItemIndexByCode("GCDBF");
            if(indexByCode < 0)
                continue;
            // The cast requires the GCDBF item to be a FlatCalcCostItem; any other type would
            // throw ClassCastException.
            FlatCalcCostItem item = (FlatCalcCostItem) qtCT.getItem(indexByCode);
            // Compared with NumberUtil.sameDouble rather than ==, so only a real difference
            // counts; for example, a rate of 1.5 against a default of 1.0 is collected.
            if(!NumberUtil.sameDouble(item.getRate(), item.getDefaultRate())){
                difGCDBFItems.add(item);
            }
        }
        if(CollectionUtil.isEmpty(difGCDBFItems))
            return;

        // One question covers all changed items. Answer 0 restores every one and then recalculates
        // the project once.
        int openConfirm = DialogAssistant.openQuestion("工程手动修改工程担保费费率，是否恢复为默认费率?");
        if(openConfirm == 0){
            for (BaseItem baseItem : difGCDBFItems) {
                FlatCalcCostItem calcItem = (FlatCalcCostItem) baseItem;
                calcItem.restore();
            }
            project.calc();
        }
    }

    private boolean isEmptyPrjArea(Project project) {
        // A missing survey item and an empty value are both treated as no region.
        SurveyItem siArea = project.getSurvey().getItemByName("地市");
        String area = null;
        if (siArea != null) {
            area = siArea.getValue();
        }
        return StringUtil.isStringEmptyOrNull(area);
    }

    /**
     * The order matters: policy files are reported before the supplementary-policy offer, and both
     * run before price files.
     */
    private void checkRelateFile(Project project) {
        checkPolicyFile(project);
        checkPolicy28File(project);
        checkMonFile(project);
    }

    /**
     * Missing price file names. checkMonFile clears the list, checkOneMonFile and
     * dealWithPigonholeFile fill it, and downloadFile reads it, so these calls must stay in that
     * order.
     */
    private List<String> unExistFiles = new ArrayList<String>();

    /**
     * 检查信息价树
     *
     * @param project
     */
    private void checkMonFile(Project project) {
        // Cleared first so that names from an earlier check are not reported again.
        unExistFiles.clear();
        MaterialList materialList = project.getMaterialList();
        if (materialList == null)
            return;
        MaterialPriceSrcs mpriceSrcs = materialList.getMpriceSrcs();
        // Compacted before the loop, so only the files left after compaction are checked.
        mpriceSrcs.compactMonList(project);

        for (MonFile mon : mpriceSrcs.getMonFileList()) {
            checkOneMonFile(mon);
        }
        IPrivilegeService uiService = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);

        if (unExistFiles.size() > 0) {
            StringBuilder sbMoon = new StringBuilder();
            sbMoon.append("以下信息价不存在：\n");
            // At most six names are listed. For example, 8 missing files show the first six
            // followed by an ellipsis.
            if (unExistFiles.size() > 6) {
                List<String> dispFies = unExistFiles.subList(0, 6);
                sbMoon.append(StringUtil.join(dispFies, "\n") + "……");
            } else {
                sbMoon.append(StringUtil.join(unExistFiles, "\n"));
            }
            sbMoon.append("\n").append("是否要下载信息价？");
            if (DialogAssistant.openQuestion(sbMoon.toString()) == 0) {
                // Without a server connection the method returns silently after the user agreed to
                // download.
                if (!ServerConnectUtil.isConnect())
                    return;
                downloadFile();
            }
        } else {
            // When nothing is missing, the update check runs only if this global parameter is true
            // (default false). It also requires either no privilege service, no login style or a
            // live connection.
            if (GlobalParams.getParams().getBoolParam("CHK_MONFILE_WHEN_OPENPRJ", false)) {
                if (uiService == null || uiService.getLoginStyle() == null || ServerConnectUtil.isConnect()) {
                    MonfileCtrl monfileCtrl = new MonfileCtrl();
                    boolean isMon = true;
                    String newFile = monfileCtrl.checkMonFileUpdate(project.getMonList(), isMon);
					// Price files are checked first; machine-shift files are checked only when no
					// price update was found, and isMon records which one produced newFile.
					if(StringUtil.isStringEmptyOrNull(newFile)){
						isMon=false;
						newFile = monfileCtrl.checkMonFileUpdate(project.getJxtbList(), isMon);
					}

                    if (!StringUtil.isStringEmptyOrNull(newFile)) { //有更新
                        if (DialogAssistant.openQuestion((isMon? "信息价":"机械台班")+"有更新，是否前往更新？") == 0)
                            LauncherUtil.showLauncherFunc(ShellUtils.getActiveShell(), "monfileDownload");
                    }
                }
            }
        }
    }

    /**
     * Downloads the files named in unExistFiles inside a forked, non-cancelable progress dialog.
     * The entries come from MonfileCtrl as the download model's MonFile type, which differs from
     * the project MonFile.
     */
    private void downloadFile() {
        ProgressDialog dialog = new ProgressDialog(Display.getDefault().getActiveShell(), "查找并下载不存在的文件");
        try {
            dialog.run(true, false, new IRunnableWithProgress() {

                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask("查找并下载中…", -1);

                    List<com.drametia.workbench.download.model.MonFile> downLoadMonfile = MonfileCtrl.getDownLoadMonfile(unExistFiles);
                    if (!CollectionUtil.isEmpty(downLoadMonfile)) {
                        for (com.drametia.workbench.download.model.MonFile monFile : downLoadMonfile) {
                            MonfileCtrl.downloadMonfile(monFile);
                        }
                    }
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * 检查已打开工程是否需要应用闽建价[2015]28号文补充政策
     *
     * @param project
     */
    private void checkPolicy28File(Project project) {
        PolicyExecutor executor = project.getExecutor();
        List<PolicyFile> files = executor.getLastPolicyFiles();
        if (files == null || files.isEmpty()) {
            return;
        }
        PolicySourceFactory factory = PolicySourceFactory.get(project
                .getCostQuotaName());
        boolean is156 = false;
        boolean is28 = false;
        if (factory != null) {

            for (PolicyFile file : files) {

                String name = StringUtil.getStringWhetherNull(file.getName());
                if (StringUtil.sameStr(name,"闽建筑函[2014]156号文")) is156 =true;
                if (StringUtil.sameStr(name,"闽建价[2015]28号文")) is28 =true;

                // Stops scanning as soon as both names are found.
                if (is156 && is28) break;
            }
        }
        if(is156 && !is28){
            int result = DialogAssistant.openQuestion("闽建筑函[2014]156号文有补充发文闽建价[2015]28号文，是否应用？");
            // Answer 0 applies the supplementary policy; any other answer switches the scheme
            // through refreshScheme.
            if (result == 0) {
                apply28Policy(project);
            } else {
                refreshScheme(project);
            }
        }
    }
    /**
     * A non-empty scheme other than the personal one is changed to the personal scheme; an empty
     * or already personal scheme is left as it is.
     */
    private void refreshScheme(Project project) {
        String projectScheme = project.getProjectParam().getStringParam("POLICY_SCHEME");

        if(!StringUtil.isStringEmptyOrNull(projectScheme) && !PolicySchemeManage.PERSONAL_SCHEME.equals(projectScheme)){
            project.getProjectParam().setStringParam("POLICY_SCHEME", PolicySchemeManage.PERSONAL_SCHEME);
            return;
        }
    }
    /**
     * 检查已打开工程的政策文件是否存在，不存在时给出提示
     *
     * @param project
     */
    private void checkPolicyFile(Project project) {
        StringBuilder sb = new StringBuilder();
        PolicyExecutor executor = project.getExecutor();
        List<PolicyFile> files = executor.getLastPolicyFiles();
        if (files == null || files.isEmpty()) {
            return;
        }
        PolicySourceFactory factory = PolicySourceFactory.get(project
                .getCostQuotaName());
        if (factory != null) {

            for (PolicyFile file : files) {
                String name = StringUtil.getStringWhetherNull(file.getName());
                if ("".equals(name)) continue;
                if (!factory.containsPolicy(name)) {
                    sb.append(file);
                    sb.append("\n");
                }
            }
        }
        if (sb.length() > 0) {
            sb.insert(0, "以下政策文件不存在：\n");
            DialogAssistant.openInfomation(sb.toString());
        }
    }
    /**
     * Marks the supplementary policy and the factory's copy of each currently applied file as
     * selected, with the supplementary file first, and puts only the supplementary file in the
     * adjust list. Nothing happens if no file is applied, there is no factory, or the policy is
     * not found.
     */
    private void apply28Policy(Project project) {
        PolicyExecutor executor = project.getExecutor();
        List<PolicyFile> selectPolicyFiles = new ArrayList<PolicyFile>();
        selectPolicyFiles.addAll(executor.getLastPolicyFiles());
        if(CollectionUtil.isEmpty(selectPolicyFiles))
            return;
        List<PolicyFile> adjustFiles = new ArrayList<PolicyFile>();
        List<PolicyFile> files = new ArrayList<PolicyFile>();
        PolicySourceFactory factory = PolicySourceFactory.get(project.getCostQuotaName());
        if(factory == null)
            return;
        PolicyFile policy = factory.getPolicyByName("闽建价[2015]28号文");
        if(policy == null)
            return;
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
        executor.execute(project, files, adjustFiles);
        ProjectViewUtils.refreshFocusTabItem();
    }

    /**
     * 校验单个信息价文件是否存在
     *
     * @param mon
     */
    private void checkOneMonFile(MonFile mon) {
        if (mon.reCheckMonFileExist()) {
            return;
        }

        ZipExportEngine zipExportEngine = new ZipExportEngine();
        List<File> pigonholeFile = zipExportEngine.getPigonholeFile();
        if (mon.isFileExist() || CollectionUtil.isEmpty(pigonholeFile)) {
            unExistFiles.add(mon.getName());
        } else {
            dealWithPigonholeFile(mon, zipExportEngine, pigonholeFile);
        }
    }

    /**
     * Each archived file whose name matches is copied into the month file directory, deleted from
     * the extracted set and marks mon as existing.
     */
    private void dealWithPigonholeFile(MonFile mon, ZipExportEngine zipExportEngine, List<File> pigonholeFile) {
        String monFileName = mon.getMonFileName();
        for (File file : pigonholeFile) {
            if (!file.getName().equals(monFileName)) {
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
        // Runs whether or not a match was found: the archive is re-zipped from what remains and
        // the export directory is removed.
        zipExportEngine.zipNewPigonholeFile(SystemPathInfo.getPigonholePath());
        zipExportEngine.deleteExportDir();

        // A file that no archived copy could restore is added to the missing list.
        if (!mon.isFileExist()) {
            unExistFiles.add(mon.getName());
        }
    }


    /**
     * Only successful commands refresh the toolbar; failures leave undo/redo state as it was.
     * notifyRedo and notifyUndo below follow the same rule.
     */
    @Override
    public void notifyExecute(Object object, Result result) {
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

    @Override
    public void notifyClear() {

    }

    /**
     * The tooltips mirror the history's redo and undo descriptions, with every & replaced by six &
     * characters before they are set.
     */
    private void updateActionText() {
        ActionInternalUtil.setToolTipText("com.drametia.atom.shell.RedoAction", CommandHistoryManager.getInstance().getRedoDescription().replace("&", "&&&&&&"));
        ActionInternalUtil.setToolTipText("com.drametia.atom.shell.UndoAction", CommandHistoryManager.getInstance().getUndoDescription().replace("&", "&&&&&&"));
    }

	/**
	 * Re-evaluates price file usability for every open project, not only the one this action
	 * opened.
	 */
	@Override
	public void changeStatus() {
		List<ProjectHelper> items = ProjectHelperManager.getInstance().getProjectHelpers();
		if (CollectionUtil.isEmpty(items))
			return;
		for (ProjectHelper helper : items) {
			Project project = helper.getProject();
			updateMonFileOnNeed(project);
		}
	}

	@Override
	public void dispose() {
		
	}
}
