/*
 * Opens, saves, exports and auto-saves encrypted project files on behalf of a ProjectHelper owner.
 * Loading decrypts the file into a temp file, unzips it into a working folder derived from the
 * project path, takes out attachments and MON price files, reads the project through a system
 * persistent, checks login logs and access, and builds object references; a finally block removes
 * the temp files. Saving runs the other way: the persistent writes into the cleared folder, price
 * files, a creation-time item and attachments are added, and the folder is zipped and encrypted
 * onto the project path. Auto-save runs on a java.util.Timer and writes into a separate disaster
 * folder. setOwner must be called first, since almost every method dereferences the owner.
 */
package com.drametia.mole.project.projectoperate;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.SettingPerson;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.RYJInfoItem;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.AccessControl.ProjectAccountHandler;
import com.drametia.atom.cost.extend.Control.CostControlNBidUtil;
import com.drametia.atom.cost.extend.builder.util.RefBuilder;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.security.protect.LoginInfo;
import com.drametia.atom.service.impl.PeriodInfoServiceImpl;
import com.drametia.atom.service.inf.IOSSupportService;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.persistent.inf.AbstractProjectPersistent;
import com.drametia.mole.persistent.inf.IProjectCrypt;
import com.drametia.mole.persistent.inf.ProjectCryptManager;
import com.drametia.mole.persistent.inf.ProjectPersistentManager;
import com.drametia.mole.project.costquota.CostQuotaVerManager;
import com.drametia.mole.project.inf.IProjectCtrl;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.util.AccessControlHandler;
import com.drametia.mole.projectfile.constant.ProjectFileConstant;
import com.drametia.mole.projectfile.file.ProjectContentService;
import com.drametia.mole.projectfile.file.ProjectZipUtil;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.progress.DefaultProgressTool;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.DateUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.zip.CompressManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipException;

import org.apache.commons.io.FileUtils;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.widgets.Display;

/**
 * 工程操作相关操作
 *
 */
public class ProjectCtrl implements IProjectCtrl {

	/**
	 * Default progress sink, replaced by setProgressTool. It is handed to every persistent built
	 * here, so loading and saving report to the same tool.
	 */
	private IProgressTool progressTool = new DefaultProgressTool();
	/**
	 * Source of the current ProjectDataModel, the project, the read-only flag and the work
	 * attachment folder; nearly every method reads it.
	 */
	private ProjectHelper owner;
	/**
	 * Null while no auto-save is scheduled. startAutoSaveTimer replaces it, and stopAutoSaveTimer
	 * cancels and clears it.
	 */
	private Timer autoSaveTimer;
	/**
	 * Passed as startThread when persistents are built for loading and saving. saveProject copies
	 * back persistent.isSaveStartThread(), so the next persistent follows the last save's setting.
	 * Auto-save always passes false instead.
	 */
	private boolean startSaveThread = true;

	/**
	 * Properties file mapping each price file name to its issue date. It is kept both in the local
	 * month-file folder and in a project's MON folder; needCopy skips it so it is never treated as
	 * a price file.
	 */
	private String monFileDateName = "fileIssueDateConfig.properties";

	@Override
	public void setOwner(ProjectHelper owner) {
		// A null argument is ignored, so a previously set owner stays in place.
		if (owner != null) {
			this.owner = owner;
		}
	}

	@Override
	public void setProgressTool(IProgressTool tool) {
		this.progressTool = tool;
	}

	@Override
	public boolean fileIsOpen() {
		// Always reports false.
		return false;
	}

	private AbstractProjectPersistent buildSysPersistent(String fileVer) {
		return buildSysPersistent(fileVer, this.owner.getCurPrjDataModel());
	}

	private AbstractProjectPersistent buildSysPersistent(String fileVer,
			ProjectDataModel pdm) {
		// ProjectCtrlUtils derives the working folder from the project file path; load and save
		// both clear and use this same folder.
		File saveFolderPath = ProjectCtrlUtils.getFolderPath(pdm.getPath());
		return buildSysPersistent(fileVer, saveFolderPath, this.startSaveThread);
	}

	private AbstractProjectPersistent buildSysPersistent(String fileVer,
			File saveFolder, boolean startThread) {
		AbstractProjectPersistent systemPersist = ProjectPersistentManager
				.getManager().getSystemPersistent(fileVer, saveFolder,
						startThread);
		systemPersist.setProgressTool(this.progressTool);
		return systemPersist;
	}

	private IProjectCrypt getOpenProjectCrypt() {
		// Opening uses the crypt for CUR_PROJECT_VERSINO, while saving uses the fixed "9.10" one,
		// so read and write formats are chosen independently.
		return ProjectCryptManager
				.getProjectCrypt(ProjectFileConstant.CUR_PROJECT_VERSINO);
	}

	private IProjectCrypt getSaveProjectCrypt() {
		return ProjectCryptManager
				.getProjectCrypt("9.10");
	}

	private CompressManager getOpenProjectCompress() {
		return ProjectCryptManager
				.getCompressService(ProjectFileConstant.CUR_PROJECT_VERSINO);
	}

	@Override
	public Project loadProject(boolean readOnly)
			throws IOException, BusinessException {
		HyLogUtil.logInfo(
				"开始打开工程"
						+ this.owner.getCurPrjDataModel().getPath());
		this.progressTool.startProgress(100);
		File folder = ProjectCtrlUtils
				.getFolderPath(this.owner.getCurPrjDataModel().getPath());
		// Clears leftovers in the working folder before unpacking, so files from an earlier
		// project cannot mix into this load.
		ProjectCtrlUtils.deleteFolderFile(folder);
		String saveDecFilePath = ProjectCtrlUtils
				.genFilePath(this.owner.getCurPrjDataModel().getPath());
		HyLogUtil.logInfo("生成解密工程路径" + saveDecFilePath);

		this.progressTool.startSubTask("正在读取工程");
		Project project = null;
		ProjectDataModel pdm = this.owner.getCurPrjDataModel();
		File projectFile = null;
		// projectFile is still null here, so the file is always built from the data model path.
		if (!FileUtil.fileExist(projectFile)) {
			projectFile = new File(pdm.getPath());
		}
		HyLogUtil.logInfo("工程文件路径" + projectFile);
		// Returns the offset where the encrypted content begins; it is handed to
		// decryptProjectContent below.
		int start = ProjectContentService.getEncryProjectContent(projectFile);
		if (!ProjectFileConstant
				.isSupportFileVer(ProjectFileConstant.CUR_PROJECT_VERSINO)) {
			// The temp files are removed here because this throw comes before the try whose
			// finally would otherwise clean up.
			ProjectCtrlUtils.deleteTempFile(folder, saveDecFilePath);
			HyLogUtil.logInfo("结束打开工程：软件版本过低");
			throw new BusinessException("该工程文件的版本高于当前软件版本，请升级软件。");
		}
		// The finally block deletes the decrypted temp file and the working folder whether loading
		// succeeds or throws.
		try {
			getOpenProjectCrypt().decryptProjectContent(projectFile, start,
					new File(saveDecFilePath));
			HyLogUtil.logInfo("完成解密工程" + saveDecFilePath);
			this.progressTool.updateProgress(10);
			try {
				// Any unzip failure is logged and rethrown as a BusinessException, so callers do
				// not see the original exception type.
				getOpenProjectCompress().unzip(new File(saveDecFilePath),
						folder);
				HyLogUtil.logInfo("完成解压工程" + folder);
			} catch (Exception e) {
				HyLogUtil.logError("解压失败:" + e.getMessage());
				throw new BusinessException("工程文件格式错误，解压失败。");
			} 
			// Attachments and MON files must be taken out of the working folder before the finally
			// block removes it.
			copyLoadedAttachments(folder);

			checkMon(folder);

			HyLogUtil.logInfo("拷贝工程附件");
			this.progressTool.updateProgress(10);
			this.progressTool.startSubTask("正在解析工程");
			HyLogUtil.logInfo("开始读取工程");
			project = buildSysPersistent(ProjectFileConstant.CUR_PROJECT_VERSINO)
					.loadProject();
			HyLogUtil.logInfo("完成读取工程");
			LoginInfo loginInfo = project.getLoginInfo();
			// A project with a non-zero total but no login log entries is rejected; a zero total
			// passes even with no logs. Example: total 0.0 with empty logs loads, while total 12.5
			// with empty logs throws.
			if ((!NumberUtil.doubleIsZero(project.getTotal()))
					&& (loginInfo == null || CollectionUtil.isEmpty(loginInfo
							.getLogs()))) {
				throw new BusinessException("该工程不是示例计价软件工程文件，无法打开。");
			}
			HyLogUtil.logInfo("开始判断工程读取权限");
			AccessControlHandler.initAccessControl(project);
			// When access is denied, the message names the protecting person, falling back to the
			// person id when the name is blank.
			if (!AccessControlHandler.handlerOpen(project)) {
				SettingPerson person = project.getPerson();
				String name = person.getName();
				if (StringUtil.isStringEmptyOrNull(name)) {
					name = person.getId();
				}
				throw new BusinessException(String.format("该工程已被【%s】加密，您无法访问。", name));
			}
			HyLogUtil.logInfo("完成判断工程读取权限");
			HyLogUtil.logInfo("开始判断工程是否篡改");
			AccessControlHandler.handleOpenNotDrametiaProject(project);
			HyLogUtil.logInfo("结束判断工程是否篡改");
			CostQuotaVerManager.searchAddFileVer(project.getCostQuota());

			this.progressTool.startSubTask("正在创建工程");
			HyLogUtil.logInfo("开始构建业务对象关联");
			RefBuilder.buildProjectRef(project);
			HyLogUtil.logInfo("结束构建业务对象关联");
		} finally {
			ProjectCtrlUtils.deleteTempFile(folder, saveDecFilePath);
		}

		this.progressTool.updateProgress(5);
		this.progressTool.startSubTask("正在初始化界面");
		if (project != null) {
			project.getQuotaHelper().iniUnuseQuotaInfo(project);
		}
		boolean newCreate = pdm.isNewCreate();
		// Only in the TB build and only for an editable project: a newly created project goes
		// through BidingHandler, an existing one through openHandle.
		if (ApplicationInfo.isTBVersion && !this.owner.isReadOnly()) {
			if (newCreate) {
				BidingHandler.handleBidingAndCtrlPrice(project);
			} else {
				openHandle(project);
			}
		}
		// If an authentication id had to be registered and registration succeeded, the project is
		// saved at once so the id reaches disk. That save also appends a login record and hardware
		// info.
		boolean isAuthSave = false;
		if (ProjectAccountHandler.needRegistAuthenID(project)) {
			if (ProjectAccountHandler.registAuthenID(project)) {
				isAuthSave = true;
			}
		}
		if (isAuthSave) {
			saveProject(project);
		}
		HyLogUtil.logInfo("打开完成");
		return project;
	}

	/**
	 * Copies price files from the unpacked project's MON folder into the local month-file folder.
	 * Files with no local copy are copied directly; files whose project issue date is newer are
	 * copied only after the user confirms. In background mode nothing is copied.
	 */
	private void checkMon(File folder) {
		// 后台修改不拷贝mon
		if (GlobalParams.getParams().getBoolParam("BACKGROUND_MODE", false)) {
			return;
		}
		File tempDir = new File(folder, "MON");
		File[] fMons = tempDir.listFiles();
		if (CollectionUtil.isEmpty(fMons)) {
			return;
		}

		List<File> needCopyFiles = new ArrayList<>();

		Map<File, String> newFiles = new HashMap<>();

		// needCopy returns true only for files with no local copy; files with a newer date are
		// placed in newFiles instead.
		for (File newMon : fMons) {
			boolean result = needCopy(newMon, newFiles);
			if (result) {
				needCopyFiles.add(newMon);
			}
		}
		if (CollectionUtil.isEmpty(needCopyFiles)
				&& CollectionUtil.isMapEmpty(newFiles)) {
			return;
		}

		if (!CollectionUtil.isMapEmpty(newFiles)) {
			final List<String> names = new ArrayList<>();
			for (Map.Entry<File, String> map : newFiles.entrySet()) {
				names.add(FileUtil.getTrueFileName(map.getKey().getPath()));
			}
			// The question dialog must run on the SWT UI thread. syncExec blocks until the user
			// answers, so needCopyFiles is complete once it returns.
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					String dMonNames = "";
					// At most six names are listed, followed by an ellipsis. Example: with eight
					// newer files, only the first six are shown.
					if (!CollectionUtil.isEmpty(names) && names.size() > 6) {
						List<String> sNames = names.subList(0, 6);
						dMonNames = StringUtil.join(sNames, "\n") + "……";
					} else {
						dMonNames = StringUtil.join(names, "\n");
					}
					// Only an answer of index 0 adds the newer files to the copy list.
					if (DialogAssistant.openQuestion(String.format(
							"以下信息价文件的版本更新，是否覆盖本地？\n%s", dMonNames)) == 0) {
						needCopyFiles.addAll(newFiles.keySet());
					}
				}
			});
		}

		if (CollectionUtil.isEmpty(needCopyFiles)) {
			return;
		}

		ProjectMonFileCtrl localMonfileCtrl = new ProjectMonFileCtrl(FileUtil
				.build(SystemPathInfo.getMonthFilePath(), monFileDateName)
				.getPath());
		for (File newMon : needCopyFiles) {
			String monPath = SystemPathInfo.getMonthFilePath() + newMon.getName();
			File oldMon = new File(monPath);
			// An existing local copy is first closed through PeriodInfoServiceImpl, and only then
			// overwritten.
			if (oldMon.exists()) {
				PeriodInfoServiceImpl.closeDB4OFile(newMon.getName());
			}

			FileUtil.copyFile(newMon, oldMon, true);
			String fileName = FileUtil.getTrueFileName(monPath);

			// Only files that went through the date comparison get their new issue date recorded.
			// The properties file is written once, after the loop.
			if (newFiles.containsKey(newMon)) {
				localMonfileCtrl.savePropertyValue(fileName,
						newFiles.get(newMon));
			}
		}
		localMonfileCtrl.saveProperties();
	}

	private boolean isOverride(final List<File> needCopyFiles,
			final Map<File, Boolean> fileMap) {
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {

				MonOverrideDialog dialog = new MonOverrideDialog(
						ShellUtils.getActiveShell(), fileMap);
				if (dialog.open() != 0) {
					return;
				}
				List<File> checkFiles = dialog.getCheckFiles();
				if (CollectionUtil.isEmpty(checkFiles)) {
					return;
				}
				needCopyFiles.addAll(checkFiles);
			}
		});
		return !CollectionUtil.isEmpty(needCopyFiles);
	}

	/**
	 * Decides for one file from the project's MON folder, and returns true only when no local copy
	 * exists. When both dates are equal, or when the project date is missing or not later, nothing
	 * happens. When the project date is later, or only the project has a date, the file goes into
	 * newFiles with that date and false is returned, so the caller asks first. Example: local
	 * "1000" and project "2000" are both read as long timestamps; 2000 is later, so the file is
	 * queued for confirmation.
	 */
	private boolean needCopy(File newMon, Map<File, String> newFiles) {
		String newMonFileName = newMon.getName();
		if (monFileDateName.equals(newMonFileName)) {
			return false;
		}
		String localMonPath = SystemPathInfo.getMonthFilePath()
				+ newMon.getName();
		File oldMon = new File(localMonPath);
		if (!oldMon.exists()) {
			return true;
		}
		String fileName = FileUtil.getTrueFileName(localMonPath);
		ProjectMonFileCtrl localMonfileCtrl = new ProjectMonFileCtrl(FileUtil
				.build(SystemPathInfo.getMonthFilePath(), monFileDateName)
				.getPath());
		
		ProjectMonFileCtrl projectMonfileCtrl = new ProjectMonFileCtrl(FileUtil
				.build(newMon.getParent(), monFileDateName).getPath());
		
		String localDate = localMonfileCtrl.getPropertyValue(fileName, false);
		String newDate = projectMonfileCtrl.getPropertyValue(fileName,false);
		if (StringUtil.sameStr(localDate, newDate)) {
			return false;
		}
		Date localIDate = transformDate(localDate);
		Date newIDate = transformDate(newDate);
		if (localIDate == null && newIDate == null) {
			return false;
		} else if (localIDate != null && newIDate == null) {
			return false;
		} else if (localIDate == null && newIDate != null) {
			newFiles.put(newMon, newDate);
			return false;
		}
		if (newIDate.after(localIDate)) {
			newFiles.put(newMon, newDate);
			return false;
		}

		return false;
	}

	/**
	 * Empty input gives null. An all-digit string is read as a long timestamp, and any other text
	 * is passed to DateUtil.formatDate.
	 */
	private static Date transformDate(String date) {
		if (StringUtil.isEmpty(date)) {
			return null;
		}
		if (NumberUtil.isInt(date)) {
			return DateUtil.formateDate(Long.valueOf(date));
		}
		return DateUtil.formatDate(date);

	}

	/**
	 * Clears the auditing flag. Unless the project is already in bidding, it switches the project
	 * into bidding with the control price not editable and the account locked. Control prices are
	 * generated when FIRST_IN_BID is unset (it defaults to true) or needToControl finds none; the
	 * flag is then set to false, so later opens skip generation.
	 */
	private void openHandle(Project project) {
		if (project.isInAuditing()) {
			project.setInAuditing(false);
		}
		if (!project.isInBiding()) {
			project.setInBiding(true);
			project.setControlPriceEditable(false);
			CostControlNBidUtil.lockAccount(project, true);
			CostControlNBidUtil.changeLogic(project, true);
			IProjectParam projectParam = project.getProjectParam();
			// 首次进入招标或尚无控制价时，生成控制价
			if (projectParam.getBoolParam("FIRST_IN_BID", true)
					|| needToControl(project)) {
				CostControlNBidUtil.preToCtrl(project);
				CostControlNBidUtil.matePriToCtrl(project);
				projectParam.setBoolParam("FIRST_IN_BID", false);
			}
		}
	}

	/**
	 * Samples listings and returns false at the first one whose control total has a magnitude
	 * above 1e-07. No listings, or all sampled ones at zero, gives true. The count is checked
	 * after the test, so at most eleven listings are examined: the loop breaks once count reaches
	 * 11.
	 */
	private static boolean needToControl(Project project) {
		List<Listing> listings = project.getChildrenByClass(Listing.class);
		if (CollectionUtil.isEmpty(listings)) {
			return true;
		}
		int count = 0;
		for (Listing listing : listings) {
			count++;
			if (Math.abs(listing.getCtrlTotal()) > 1e-07) {
				return false;
			}
			if (count > 10) {
				break;
			}
		}
		return true;
	}

	/**
	 * 将附件文件拷贝到当前工作目录下.
	 * 
	 * @param folder
	 */
	private void copyLoadedAttachments(File folder) {
		// Attachments sit in the ".attachments" subfolder of the unpacked working folder.
		File tempAttachments = getTempAttachFolder(folder);
		if (!tempAttachments.exists()) {
			return;
		}
		File attachmentFolder = this.owner.getWorkAttachFolder();
		if (attachmentFolder == null) {
			return;
		}
		// The work attachment folder is emptied before the copy, so it holds only what the opened
		// file contained.
		FileUtil.deleteFolder(attachmentFolder);
		FileUtil.copyFolder(tempAttachments, attachmentFolder);
	}

	@Override
	public boolean saveProject(Project project)
			throws IOException, BusinessException {
		// The default save also records hardware info.
		return saveProject(project, true);
	}

	@Override
	public boolean saveProject(Project project, boolean addRYJInfo)
			throws IOException, BusinessException {
		if (project == null) {
			return false;
		}
		// Saving always uses the "9.10" persistent, whatever version the file was opened with.
		AbstractProjectPersistent persistent = buildSysPersistent("9.10");
		
		HyLogUtil.logInfo(this, "开始保存"
				+ this.owner.getCurPrjDataModel().getPath());
		HyLogUtil.logInfo("开始生成软件使用记录");
		// Each save appends a login record from IPrivilegeService; a null record is skipped.
		LoginInfo log = genLoginInfo();
		if (log != null) {
			HyLogUtil.logInfo("结束生成软件使用记录，登录ID:"
					+ log.getKeyId());
			project.getLoginInfo().addLoginInfo(log);
		}
		if (addRYJInfo) {
			HyLogUtil.logInfo("开始生成软件软硬件信息");
			RYJInfoItem ryjxx = RYJXXHelper.genRYJInfoItem(project);
			HyLogUtil.logInfo("结束生成软件软硬件信息,CPU序列号"
					+ ryjxx.getCpuNo());
			project.getRYJInfo().addItem(ryjxx);
		}
		// true makes encryptProject copy the project's price files into the package.
		encryptProject(persistent, project, this.owner.getCurPrjDataModel(),
				true);

		this.startSaveThread = persistent.isSaveStartThread();
		// Refreshes the owner's data model summary from the survey; the result is always true.
		boolean result = updateProjectBrief(project);
		HyLogUtil.logInfo(this, "保存完成");
		this.progressTool.updateProgress(25);
		this.progressTool.updateProgress(10);
		return result;
	}

	@Override
	public boolean saveProjectfromTemplate(Project project)
			throws IOException, BusinessException {

		if (project == null) {

			return false;
		}

		// Removes the password item from the project's own survey, so it stays removed in memory.
		// Template saves also skip login records, hardware info and price file copying.
		Survey survey = project.getSurvey();
		clearAllPwd(survey);

		encryptProject(buildSysPersistent("9.10"),
				project, this.owner.getCurPrjDataModel(), false);
		this.progressTool.updateProgress(30);
		return true;
	}

	@Override
	public boolean saveAsTemplate(Project project, String savePath)
			throws IOException, BusinessException {

		if (project == null) {
			return false;
		}
		// 模板不需要其他生成
		ProjectDataModel pdmTemp = new ProjectDataModel();
		pdmTemp.setPath(savePath);
		encryptProject(
				buildSysPersistent("9.10", pdmTemp),
				project, pdmTemp, false);
		this.progressTool.updateProgress(35);
		return true;
	}

	private LoginInfo genLoginInfo() {
		IPrivilegeService service = (IPrivilegeService) ServiceFactory
				.createService(IPrivilegeService.class);
		return service.genLoginInfo();
	}

	/**
	 * 加密保存工程.
	 * 
	 * @param systemPersist
	 * @param project
	 * @param dataModel
	 * @param isCopyMon
	 * @throws IOException
	 * @throws BusinessException
	 */
	private void encryptProject(AbstractProjectPersistent systemPersist,
			Project project, ProjectDataModel dataModel, boolean isCopyMon)
			throws IOException, BusinessException {
		// Order matters here. The folder is cleared, then the persistent writes into it, then
		// price files, the creation time and attachments are added. Zipping comes last because the
		// zip is built from the folder contents.
		this.progressTool.startProgress(100);
		File folder = ProjectCtrlUtils
				.getFolderPath(dataModel.getPath());
		this.progressTool.updateProgress(5);
		String outputFileName = ProjectCtrlUtils.genFilePath(dataModel
				.getPath());
		HyLogUtil.logInfo(this, "工程临时文件保存到" + outputFileName);
		ProjectCtrlUtils.deleteFolderFile(folder);
		systemPersist.saveProject(project);
		this.progressTool.updateProgress(20);
		// The zipped header uses a cloned survey that carries the two price-file list items; the
		// project's own survey does not get them.
		Survey survey = setMon2Survey(project);
		saveProjectMonFile(project, folder, isCopyMon);
		// addCreateDate reads the existing file at the data model path, so it must run before
		// encryption below overwrites that file.
		addCreateDate(survey, dataModel);
		copyAttachments(folder);

		ProjectZipUtil.zipFile(survey, folder, outputFileName);
		this.progressTool.updateProgress(40);
		File prjSavePath = new File(dataModel.getPath());
		getSaveProjectCrypt().encryptProject(
				ProjectContentService.getProjectHeader(survey, "9.10"),
				new File(outputFileName), prjSavePath);
		HyLogUtil.logInfo(this, "加密后文件大小:"
				+ FileUtil.getFileSize(prjSavePath));
		this.progressTool.updateProgress(20);
		long savePrjSize = FileUtil.getFileSize(prjSavePath);
		HyLogUtil.logInfo(this, "保存后文件大小：" + savePrjSize);
		// A zero-byte result triggers a backup of the working folder and the zip into the user
		// data folder before the temp files are deleted.
		if (savePrjSize == 0) {
			backProject2UserData(dataModel, folder, outputFileName);
		}
		ProjectCtrlUtils.deleteTempFile(folder, outputFileName);
		HyLogUtil.logInfo(this, "删除临时文件保存目录" + folder);
	}

	private void saveProjectMonFile(Project project, File folder,
			boolean isCopyMon) throws IOException {
		if (!isCopyMon) {
			return;
		}
		// Names from getMonList are copied with the extension .zhj, and those from getJxtbList
		// with .tbj.
		String monFilePaths = getAllMonFile(project, false);
		String jxtbFilePahs = getAllMonFile(project, true);
		ProjectMonFileCtrl localMonfileCtrl = new ProjectMonFileCtrl(FileUtil
				.build(SystemPathInfo.getMonthFilePath(), monFileDateName)
				.getPath());
		Map<String, String> allMap = new HashMap<>();
		if (!StringUtil.isStringEmptyOrNull(monFilePaths)) {
			Map<String, String> map = writeMonToFolder(monFilePaths, ".zhj",
					folder, localMonfileCtrl);
			allMap.putAll(map);
		}
		if (!StringUtil.isStringEmptyOrNull(jxtbFilePahs)) {
			Map<String, String> map = writeMonToFolder(jxtbFilePahs, ".tbj",
					folder, localMonfileCtrl);
			allMap.putAll(map);
		}
		// Issue dates taken from the local properties are written into the package's MON folder,
		// so checkMon can compare them when the file is opened elsewhere.
		saveIssueDateToProject(allMap, FileUtil.build(folder, "MON"));
	}

	private void saveIssueDateToProject(Map<String, String> map, File folder) {
		if (CollectionUtil.isMapEmpty(map)) {
			return;
		}
		ProjectMonFileCtrl localMonfileCtrl = new ProjectMonFileCtrl(FileUtil
				.build(folder, monFileDateName).getPath());
		for (Map.Entry<String, String> m : map.entrySet()) {
			localMonfileCtrl.savePropertyValue(m.getKey(), m.getValue());
		}
		localMonfileCtrl.saveProperties();
	}

	/**
	 * Keeps the creation-time item from the existing file's header and falls back to the OS file
	 * creation time when it is empty. If reading the header throws, no item is added. If the value
	 * does not parse as "yyyy-MM-dd HH:mm:ss", the item is kept but the data model date is not
	 * set. All three exception types are silently ignored.
	 */
	private void addCreateDate(Survey survey, ProjectDataModel dataModel) {
		try {
			File file = new File(dataModel.getPath());
			Survey headSurvery = ProjectZipUtil.parseZipInfo(file);
			String value = SurveyUtil.getSurveyItemValue(headSurvery, "创建时间");
			if (StringUtil.isEmpty(value)) {
				value = ServiceFactory
						.createService(IOSSupportService.class)
						.getFileCreateTime(file);
			}
			SurveyItem surveyItem = new SurveyItem();
			surveyItem.setName("创建时间");
			surveyItem.setValue(value);
			survey.add(surveyItem);
			if (!StringUtil.isEmpty(value)) {
				dataModel.setCreateDate(new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss").parse(value));
			}
		} catch (NumberFormatException | IOException | ParseException e) {
		}
	}

	/**
	 * Writes the backup under "project" in the user data path, in a folder named by the file name
	 * plus the current milliseconds, so repeated backups do not overwrite each other.
	 */
	protected void backProject2UserData(ProjectDataModel dataModel, File folder,
			String outputFileName) {
		String userDataFilePath = SystemPathInfo.getUserDataFilePath();
		File userPrjPath = new File(userDataFilePath, "project");
		userPrjPath = new File(userPrjPath, dataModel.getFileName()
				+ Calendar.getInstance().getTimeInMillis());
		userPrjPath.mkdirs();
		FileUtil.copyFolder(folder, userPrjPath);
		FileUtil.copyFile(new File(outputFileName),
				new File(userPrjPath, new File(outputFileName).getName()));
	}

	/**
	 * 将工程所有附件都拷贝到临时目录.
	 * 
	 * @param folder
	 */
	private void copyAttachments(File folder) {
		// Nothing is copied when the work attachment folder is missing or empty. Copy failures are
		// printed, not thrown, so the save continues without attachments.
		File attachmentFolder = this.owner.getWorkAttachFolder();
		if (attachmentFolder == null || !attachmentFolder.exists()) {
			return;
		}
		if (attachmentFolder.list().length < 1) {
			return;
		}
		File tempAttachFolder = getTempAttachFolder(folder);
		try {
			FileUtils.copyDirectory(attachmentFolder, tempAttachFolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private File getTempAttachFolder(File folder) {
		return new File(folder, ".attachments");
	}

	/**
	 * Returns a clone of the survey with both price-file lists added. Any exception is swallowed,
	 * so a failed clone yields null.
	 */
	private Survey setMon2Survey(Project project)
			throws IOException, ZipException {
		Survey survey = null;
		try {
			survey = project.getSurvey().clone();

			SurveyItem surveyItem1 = new SurveyItem();
			surveyItem1.setName("综合价信息价");
			surveyItem1.setValue(getAllMonFile(project, false));
			survey.add(surveyItem1);

			SurveyItem surveyItem2 = new SurveyItem();
			surveyItem2.setName("机械台班信息价");
			surveyItem2.setValue(getAllMonFile(project, true));
			survey.add(surveyItem2);
		} catch (Exception e) {
		}
		return survey;
	}

	/**
	 * Returns "" for a null project or an empty list; otherwise the names are joined with ";".
	 * Example: ["A","B"] gives "A;B".
	 */
	private String getAllMonFile(Project project, boolean isJxtb) {
		String result = "";
		if (project == null)
			return result;
		List<String> monList = null;
		if (!isJxtb) {
			monList = project.getMonList();
		} else {
			monList = project.getJxtbList();
		}

		if (monList == null || monList.size() == 0)
			return "";
		return StringUtil.join(monList, ";");
	}

	// 去除工程中的密码项
	private void clearAllPwd(Survey survey) {
		if (survey == null) {

			return;
		}
		survey.removeItemByName("密码");
	}

	private boolean updateProjectBrief(Project project)
			throws BusinessException {
		boolean result = true;
		createPrjDataModel(project);
		return result;
	}

	/**
	 * Updates the owner's data model in place from survey items; a missing item gives null. The
	 * total is project.getTotal() unless isAfterCostQuotaYear(project, 2016) is false and
	 * isXMCostQuota is true. In that case the named value ZJHZQY is used, or 0.0 when it is
	 * absent.
	 */
	private ProjectDataModel createPrjDataModel(Project project) {
		ProjectDataModel srcPdm = this.owner.getCurPrjDataModel();
		Survey survey = project.getSurvey();
		srcPdm.setName(getSurveyValue(survey, "工程名称"));
		srcPdm.setCode(getSurveyValue(survey, "工程编号"));
		srcPdm.setType(getSurveyValue(survey, "编制类型"));
		srcPdm.setCity(getSurveyValue(survey, "地市"));
		srcPdm.setCounty(getSurveyValue(survey, "区县"));
		srcPdm.setCalcType(getSurveyValue(survey, "计价方式"));
		srcPdm.setRuleFileName(getSurveyValue(survey, "费用定额"));
		srcPdm.setMateDBName(getSurveyValue(survey, "材料库"));
		srcPdm.setMonFileName(getAllMonFile(project, false));
		srcPdm.setJxtb(getAllMonFile(project, true));
		if (CostQuotaUtil.isAfterCostQuotaYear(project, 2016)
				|| !CostQuotaUtil.isXMCostQuota(project)) {
			srcPdm.setTotalPrice(project.getTotal());
		} else {
			Double value = project.getValueByName("ZJHZQY");
			if (value == null) {
				value = 0.0;
			}
			srcPdm.setTotalPrice(value);
		}
		srcPdm.setUnitCost(project.isUnitCost());

		return srcPdm;
	}

	private String getSurveyValue(Survey survey, String surveyName) {
		if (survey != null) {
			SurveyItem surItem = survey.getItemByName(surveyName);

			return surItem == null ? null : surItem.getValue();
		}
		return null;
	}

	@Override
	public void notifyServer() {

	}

	@Override
	public void close() {
		// With no project loaded, nothing is done.
		Project project = this.owner.getProject();
		if (project == null) {
			return;
		}
		// Marking the project closed makes any auto-save task that is already scheduled return
		// without writing.
		project.setClosed(true);
		closeAutoSaveFunction();
	}

	@Override
	public void forceCloseTimer() {
		closeAutoSaveFunction();
	}

	private void closeAutoSaveFunction() {
		// The timer is stopped first, so no task writes the auto-save file while it is being
		// backed up and deleted.
		stopAutoSaveTimer();
		AutoSaveUtils.backupAutoSaveFile(this.owner.getCurPrjDataModel());
		AutoSaveUtils.deleteAutoSaveFile(this.owner.getCurPrjDataModel());
	}

	@Override
	public void startAutoSaveTimer(final Project project) {
		// A read-only project never auto-saves, and neither does any project while the global
		// auto-save switch is off.
		if (this.owner.isReadOnly()) {
			return;
		}
		if (GlobalParamsUtils.isStartAutoSaveFunction()) {
			long autoSaveInterval = AutoSaveUtils.getAutoSaveInterval();
			TimerTask autoSaveTask = new TimerTask() {

				@Override
				public void run() {
					doAutoSave(project);
				}
			};
			// Any earlier timer is cancelled first, so only one runs. The interval serves as both
			// the initial delay and the period.
			stopAutoSaveTimer();
			this.autoSaveTimer = new Timer();
			this.autoSaveTimer.schedule(autoSaveTask, autoSaveInterval,
					autoSaveInterval);
		}
	}

	@Override
	public void stopAutoSaveTimer() {
		if (this.autoSaveTimer != null) {
			this.autoSaveTimer.cancel();
			this.autoSaveTimer = null;
		}
	}

	/**
	 * Runs on the Timer thread and pushes notifications to the UI thread through syncExec. Every
	 * exception is caught and shown as an error notification, so it never escapes the task and the
	 * timer keeps firing.
	 */
	private void doAutoSave(final Project project) {
		if (project.isClosed()) {
			return;
		}
		try {
			File autoSaveFolderPath = AutoSaveUtils
					.getAutoSaveDisasterFolderPath(this.owner.getCurPrjDataModel()
							.getPath());
			// Writes into a separate disaster folder with startThread false, leaving the working
			// folder and the startSaveThread flag untouched.
			AbstractProjectPersistent systemPersist = buildSysPersistent(
					"9.10", autoSaveFolderPath,
					false);
			systemPersist.setProgressTool(this.progressTool);
			autoSaveProject(project, systemPersist);
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					Notifier.notify(ShellUtils.getActiveShell(),
							NotificationType.SUCCESS, "自动保存",
							"工程文件" + project.getName() + "自动保存完毕!");

				}
			});
		} catch (final Exception e) {
			e.printStackTrace();
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					Notifier.notify(ShellUtils.getActiveShell(),
							NotificationType.ERROR, "自动保存", "自动保存失败\r\n"
									+ e.getMessage());

				}
			});
		}
	}

	private void autoSaveProject(Project project,
			AbstractProjectPersistent systemPersist) throws IOException {
		if (project == null) {
			return;
		}
		this.progressTool.startProgress(100);

		holdDisaster(project, systemPersist);
	}

	/**
	 * Persists into the cleared disaster folder, zips it to the auto-save path plus ".zip", and
	 * encrypts that zip into the auto-save file. It then deletes the folder and the zip. If
	 * cloning the survey fails, the header survey stays null and is passed on as it is.
	 */
	private void holdDisaster(Project project,
			AbstractProjectPersistent systemPersist) throws IOException,
			FileNotFoundException {
		File autoSaveDisasterFolder = AutoSaveUtils
				.getAutoSaveDisasterFolderPath(this.owner.getCurPrjDataModel()
						.getPath());
		ProjectCtrlUtils.deleteFolderFile(autoSaveDisasterFolder);
		systemPersist.saveProject(project);
		Survey sureyHead = null;
		try {
			sureyHead = project.getSurvey().clone();
		} catch (CloneNotSupportedException e) {
		}
		File autoSaveFilePath = AutoSaveUtils
				.genAutoSaveDisasterFilePath(this.owner.getCurPrjDataModel());
		String autoZip = autoSaveFilePath.getPath() + ".zip";
		ProjectZipUtil.zipFile(sureyHead, autoSaveDisasterFolder, autoZip);
		getSaveProjectCrypt().encryptProject(
				ProjectContentService.getProjectHeader(sureyHead, "9.10"),
				new File(autoZip), autoSaveFilePath);
		FileUtil.deleteFolder(autoSaveDisasterFolder);
		FileUtil.deleteFile(autoZip);
	}

	/**
	 * Re-reads the saved file at FilePath and FileName rather than the in-memory project, so only
	 * saved content is exported. The price-file items in Survey.xml are replaced by the data
	 * model's lists, those files are copied from the local month folder, and the folder is
	 * re-zipped and encrypted with CUR_PROJECT_VERSINO into saveFile.
	 */
	@Override
	public boolean exportProjectWithMon(File saveFile) throws IOException {
		ProjectDataModel projectdataModel = this.owner.getCurPrjDataModel();
		File folder = ProjectCtrlUtils.getFolderPath(projectdataModel
				.getPath());
		String filePath = ProjectCtrlUtils.getProjectFolderPath() + projectdataModel.getFileName();
		File projectFile = new File(projectdataModel.getFilePath(),projectdataModel.getFileName());
		int start = ProjectContentService.getEncryProjectContent(projectFile);
		getOpenProjectCrypt().decryptProjectContent(projectFile, start, new File(filePath));

		try {
			getOpenProjectCompress().unzip(new File(filePath), folder);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}

		Survey survey = (Survey) PersistentUtil.loadFromXML(new File(folder,
				"Survey.xml"));
		survey = setMon2Survey(survey, projectdataModel);
		exportProjectMonFile(projectdataModel, folder);
		ProjectZipUtil.zipFile(survey, folder, filePath,
				ProjectFileConstant.CUR_PROJECT_VERSINO);
		ProjectCryptManager
				.getProjectCrypt(ProjectFileConstant.CUR_PROJECT_VERSINO)
				.encryptProject(
						ProjectContentService.getProjectHeader(survey,
								ProjectFileConstant.CUR_PROJECT_VERSINO),
						new File(filePath), saveFile);

		ProjectCtrlUtils.deleteTempFile(folder, filePath);
		return true;
	}

	/**
	 * Same steps as saveProjectMonFile, but the lists come from the data model as recorded at the
	 * last save.
	 */
	private void exportProjectMonFile(ProjectDataModel projectdataModel,
			File folder) throws IOException {
		String monFilePaths = projectdataModel.getMonFileName();
		String jxtbFilePahs = projectdataModel.getJxtb();
		ProjectMonFileCtrl localMonfileCtrl = new ProjectMonFileCtrl(FileUtil
				.build(SystemPathInfo.getMonthFilePath(), monFileDateName)
				.getPath());
		Map<String, String> allMap = new HashMap<>();
		if (!StringUtil.isStringEmptyOrNull(monFilePaths)) {
			Map<String, String> map = writeMonToFolder(monFilePaths, ".zhj",
					folder, localMonfileCtrl);
			allMap.putAll(map);
		}
		if (!StringUtil.isStringEmptyOrNull(jxtbFilePahs)) {
			Map<String, String> map = writeMonToFolder(jxtbFilePahs, ".tbj",
					folder, localMonfileCtrl);
			allMap.putAll(map);
		}
		saveIssueDateToProject(allMap, FileUtil.build(folder, "MON"));
	}

	/**
	 * Reuses each price-file item when present and creates it otherwise; any exception is
	 * swallowed and the survey is returned as it stands.
	 */
	private Survey setMon2Survey(Survey survey,
			ProjectDataModel ProjectDataModelSingle) throws IOException,
			ZipException {
		SurveyItem sitem = null;
		try {
			sitem = survey.getItemByName("综合价信息价");
			if (null == sitem) {
				sitem = new SurveyItem();
				survey.add(sitem);
			}
			sitem.setName("综合价信息价");
			sitem.setValue(ProjectDataModelSingle.getMonFileName());
			survey.add(sitem);

			sitem = survey.getItemByName("机械台班信息价");
			if (null == sitem) {
				sitem = new SurveyItem();
				survey.add(sitem);
			}
			sitem.setName("机械台班信息价");
			sitem.setValue(ProjectDataModelSingle.getJxtb());
		} catch (Exception e) {
		}

		return survey;
	}

	/**
	 * Splits the list on ";", closes each file through PeriodInfoServiceImpl, and copies the local
	 * month file with the extension into folder/MON. Copying stops at the first name whose source
	 * is missing: "A;B;C" with B missing copies only A. Issue dates are keyed by the bare name
	 * without extension and kept only when non-empty.
	 */
	private Map<String, String> writeMonToFolder(String monFiles,
			String extendName, File folder, ProjectMonFileCtrl localMonfileCtrl)
			throws IOException {
		String[] monFileArray = monFiles.split(";");
		File monDir = new File(folder + File.separator + "MON" + File.separator);
		if (!monDir.exists()) {
			monDir.mkdirs();
		}
		Map<String, String> map = new HashMap<>();
		for (String monFilePath : monFileArray) {
			PeriodInfoServiceImpl.closeDB4OFile(monFilePath + extendName);
			File monFileSrc = new File(
					SystemPathInfo.getMonthFilePath()
							+ monFilePath + extendName);
			File monFileDes = new File(monDir.getPath() + File.separator
					+ monFilePath + extendName);
			if (!monFileSrc.exists()) {
				break;
			}
			FileUtil.copyFile(monFileSrc, monFileDes);
			String date = localMonfileCtrl.getPropertyValue(monFilePath, true);
			if (!StringUtil.isEmpty(date)) {
				map.put(monFilePath, date);
			}
		}
		return map;
	}

	/**
	 * Runs the same decrypt, unzip and load steps as loadProject for any file, without starting
	 * progress, the open-access check, bidding handling or saving. It also rejects a project whose
	 * UUID isIdFromSet reports. Every exception inside the try is rethrown as a BusinessException
	 * carrying its localized message.
	 */
	public Project attemptLoad(File prjFile) throws IOException,
			BusinessException {
		HyLogUtil.logInfo("开始测试打开工程");
		File folder = ProjectCtrlUtils.getFolderPath(prjFile.getPath());
		ProjectCtrlUtils.deleteFolderFile(folder);
		String saveDecFilePath = ProjectCtrlUtils.genFilePath(prjFile.getPath());
		HyLogUtil.logInfo("生成解密工程路径："+saveDecFilePath);
		Project project = null;
		int start = ProjectContentService.getEncryProjectContent(prjFile);
		if (!ProjectFileConstant
				.isSupportFileVer(ProjectFileConstant.CUR_PROJECT_VERSINO)) {
			ProjectCtrlUtils.deleteTempFile(folder, saveDecFilePath);
			HyLogUtil.logInfo("结束测试打开工程：软件版本过低");
			throw new BusinessException("该工程文件的版本高于当前软件版本，请升级软件。");
		}
		try {
			getOpenProjectCrypt().decryptProjectContent(prjFile, start, new File(saveDecFilePath));
			HyLogUtil.logInfo("完成解密工程："+saveDecFilePath);
			this.progressTool.updateProgress(10);
			try {
				getOpenProjectCompress().unzip(new File(saveDecFilePath), folder);
				HyLogUtil.logInfo("完成解压工程："+folder);
			}catch (Exception e) {
				HyLogUtil.logError("结束测试打开工程:解压失败，"+e.getMessage());
				throw new BusinessException("工程文件格式错误，解压失败。");
			} 
			
			copyLoadedAttachments(folder);
			checkMon(folder);
			// The persistent is built on the folder derived from prjFile, not from the owner's
			// data model.
			project = buildSysPersistent(ProjectFileConstant.CUR_PROJECT_VERSINO,folder,this.startSaveThread).loadProject();
			HyLogUtil.logInfo("完成工程文件加载");
			LoginInfo loginInfo = project.getLoginInfo();
			if (!NumberUtil.doubleIsZero(project.getTotal())
					&& (loginInfo == null || CollectionUtil.isEmpty(loginInfo
							.getLogs()))) {
				HyLogUtil.logError("结束测试打开工程:造价为0或者没有登录log不是示例计价软件工程文件");
				throw new BusinessException("该工程不是示例计价软件工程文件，无法打开。");
			}
			AccessControlHandler.initAccessControl(project);
			HyLogUtil.logInfo("完成工程文件内容校验");
			if (ProjectHelperManager.getInstance().isIdFromSet(
					project.getPrjUUID())) {
				HyLogUtil.logError("结束测试打开工程:不是示例计价软件工程文件");
				throw new BusinessException("该工程不是示例计价软件工程文件，无法打开。");
			}
			CostQuotaVerManager.searchAddFileVer(project.getCostQuota());
			RefBuilder.buildProjectRef(project);
			HyLogUtil.logInfo("完成构建业务对象关联");
		} catch (Exception e) {
			throw new BusinessException(e.getLocalizedMessage());
		}finally {
			ProjectCtrlUtils.deleteTempFile(folder, saveDecFilePath);
		}
		HyLogUtil.logInfo("结束测试打开工程：ok");
		return project;
	}
}
