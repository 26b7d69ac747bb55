/*
 * Keeps one process-wide registry of open projects and routes open, save, save-as, close and
 * listing-library queries through it. Each entry pairs a ProjectHelper with its save file. Closing
 * a project empties only the helper half of its entry, so the positions used as project IDs and as
 * the active-project index stay stable. Reopening the same file refills its old position.
 * Lifecycle work goes to the pluggable IProjectOperation, and every registered IPrjEventListener
 * is told of each OPEN, SAVE and CLOSE.
 */
package com.drametia.mole.project.projectmanager;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.RecentFileModel;
import com.drametia.atom.cost.extend.builder.ListingDBCodeUtil;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.filemanager.ProjectOperationSingle;
import com.drametia.mole.project.inf.IProjectCtrl;
import com.drametia.mole.project.inf.IProjectOperation;
import com.drametia.mole.project.projectoperate.ProjectCtrl;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ProjectHelperManager {
	/**
	 * Created lazily by the synchronized getInstance, so every caller shares the same registry,
	 * listeners and recent-file list.
	 */
	private static ProjectHelperManager instance = null;

	private String unitPrjList = "";

	/**
	 * Slots of helper and save file. The file half is kept after a close, and a null helper marks
	 * a vacated slot that findItemByPath can hand back on reopen.
	 */
	private Tuples<ProjectHelper, File> items;

	private List<IPrjEventListener> listeners;

	private IProjectCtrl projectCtrl = new ProjectCtrl();

	private IProjectOperation prjOperation = new ProjectOperationSingle();
	private static final int MAXPRJCNT = 5;// 最大编辑项目个数。

	/**
	 * Slot position of the active project, or -1 before any is chosen. Because slots are never
	 * removed, the value stays meaningful after other projects close.
	 */
	private int activeProjectBrfID = -1;

	private List<RecentFileModel> recentFiles;

	private Set<String> notDrametiaProject = new HashSet<String>();// 无效的项目

	/**
	 * Yields null when no project is active or when the active slot has since been vacated.
	 */
	public ProjectHelper getActiveProjectHelper() {
		return getProjectHelper(activeProjectBrfID);
	}

	public Project getActiveProject() {
		ProjectHelper projectHelper = getActiveProjectHelper();
		if (projectHelper == null) {
			return null;
		}
		return projectHelper.getProject();
	}

	/**
	 * 判断是否超过最大窗口数的项目打开
	 * 
	 * @return
	 */
	public boolean overMaxCntPrj() {
		// Counts only live helpers, so vacated slots do not use up the global open-project limit.
		if (getProjectHelpers().size() >= GlobalParamsUtils.getMaxOpenPrjCount()) {
			return true;
		}

		return false;
	}

	public void setPrjOperation(IProjectOperation prjOperation) {
		this.prjOperation = prjOperation;
	}

	public String getUnitPrjList() {
		return unitPrjList;
	}

	public void setUnitPrjList(String unitPrjList) {
		this.unitPrjList = unitPrjList;
	}

	private ProjectHelperManager() {
		items = new Tuples<ProjectHelper, File>();
		listeners = new ArrayList<IPrjEventListener>();
		recentFiles = new ArrayList<RecentFileModel>();
	}

	public synchronized static ProjectHelperManager getInstance() {
		if (instance == null) {
			instance = new ProjectHelperManager();
		}
		return instance;
	}

	/**
	 * Matches a live slot either by File equality or by comparing the argument's canonical path
	 * with the stored path string. A relative path therefore finds a project saved under its
	 * absolute form, but not the other way round.
	 */
	public int getProjectHelperIndex(File prjFile) {

		String prjCanonicalPath = FileUtil.getCanonicalPath(prjFile.getPath());
		for (int i = 0; i < items.size(); i++) {
			Tuple<ProjectHelper, File> tuple = items.get(i);
			// Vacated slots are skipped, so a closed project is not reported as open.
			if (tuple.left() == null) {
			 continue;
			 }
			
			
			File right = tuple.right();
			if (prjFile.equals(right)) {
				return i;
			}
			if (StringUtil.sameStr(prjCanonicalPath, right.getPath())) {
				return i;
			}

		}
		return -1;
	}

	public int getProjectHelperIndex(ProjectHelper helper) {

		return items.lefts().indexOf(helper);
	}

	public int getProjectHelperIndex(Project project) {

		ProjectHelper helper = getProjectHelper(project);
		return items.lefts().indexOf(helper);
	}

	public ProjectHelper getProjectHelper(int index) {
		List<ProjectHelper> prjHelpers = items.lefts();
		// Out-of-range positions, including the -1 "no active project" value, give null rather
		// than throwing.
		if (index < 0 || index >= prjHelpers.size()) {
			return null;
		}
		return prjHelpers.get(index);
	}

	/**
	 * Finds the first live helper whose sameProject accepts the given project, or null.
	 */
	public ProjectHelper getProjectHelper(Project project) {

		for (Tuple<ProjectHelper, File> tuple : items) {
			ProjectHelper left = tuple.left();
			if (left == null) {
				continue;
			}
			if (left.sameProject(project)) {
				return left;
			}
		}
		return null;
	}

	public ProjectHelper getProjectHelper(ProjectDataModel pdm) {
		return getProjectHelper(pdm.getSavePath());
	}

	/**
	 * Goes through the path-based lookup, so canonical-path matching and vacated-slot skipping
	 * apply here too.
	 */
	public ProjectHelper getProjectHelper(File path) {
		int index = getProjectHelperIndex(path);
		if (index < 0) {
			return null;
		}

		return items.get(index).left();
	}

	public boolean isOpen(File fileSrc) {

		ProjectHelper projectHelper = getProjectHelper(fileSrc);
		if (projectHelper != null) {
			return true;
		}

		return false;
	}

	public void notifyListeners(Project project, ProjectEvent event) {
		for (IPrjEventListener listener : listeners) {
			listener.trigger(project, event);
		}
	}

	/**
	 * Registers a helper under its data model's save path and returns the slot position, or -1
	 * when the helper or its model is null.
	 */
	public int addProjectHelper(ProjectHelper prjHelper) {

		if (prjHelper == null) {
			return -1;
		}
		ProjectDataModel curPrjDataModel = prjHelper.getCurPrjDataModel();
		if (curPrjDataModel == null) {
			return -1;
		}
		// The shared controller is handed to the helper before it is stored, so every registered
		// helper uses this manager's current IProjectCtrl.
		prjHelper.setProjectCtrl(projectCtrl);// 这里将项目控制器传入项目助手内部
		File savePath = curPrjDataModel.getSavePath();

		// Example: a.prj opened into slot 0 and then closed leaves slot 0 with a null helper.
		// Reopening a.prj finds slot 0 here, refills it and returns 0 instead of appending a slot
		// 1.
		int itemIndex = findItemByPath(savePath);
		if (itemIndex < 0) {
			items.add(prjHelper, savePath);
			itemIndex = items.size() - 1;
		} else {
			Tuple<ProjectHelper, File> tuple = items.get(itemIndex);
			tuple.setLeft(prjHelper);
		}
		HyLogUtil.logInfo("add Helper，index：" + itemIndex + ";size:" + items.size());
		return itemIndex;
	}

	/**
	 * Unlike getProjectHelperIndex, this also looks at vacated slots and uses only File equality,
	 * which is what lets a reopened file reclaim its old slot.
	 */
	private int findItemByPath(File prjFile) {
		for (int i = 0; i < items.size(); i++) {
			Tuple<ProjectHelper, File> tuple = items.get(i);
			File right = tuple.right();
			if (prjFile.equals(right)) {
				return i;
			}
		}
		return -1;
	}

	public boolean removeProjectHelper(ProjectHelper helper) {

		boolean result = false;
		int index = getProjectHelperIndex(helper.getCurPrjDataModel().getSavePath());

		removeProjectHeler(index);
		return result;
	}

	public boolean removeProjectHelper(File projectFile) {

		boolean result = false;
		int index = getProjectHelperIndex(projectFile);

		removeProjectHeler(index);
		return result;

	}

	public boolean removeProjectHelper(ProjectDataModel pdm) {

		boolean result = false;
		int index = getProjectHelperIndex(pdm.getSavePath());

		removeProjectHeler(index);
		return result;

	}

	/**
	 * Vacates a slot rather than deleting it, so the positions of later slots and the active index
	 * do not shift.
	 */
	private boolean removeProjectHeler(int index) {
		if (!CollectionUtil.isValidIndex(items, index)) {
			return false;
		}
		Tuple<ProjectHelper, File> tuple = items.get(index);
		ProjectHelper helper = tuple.left();
		// The file lock is released before the helper is detached from its slot and its project
		// reference is dropped.
		helper.unLockFile();
		tuple.setLeft(null);

		HyLogUtil.logInfo("reomve Helper，index：" + index + ";size:" + items.size());
		helper.setProject(null);// 释放项目引用
		return true;
	}

	// 这个值表示有多少次编辑打开
	public int getEditOpenSize() {
		// Counts slots that still hold a helper; vacated slots are not counted.
		int result = 0;
		for (Tuple<ProjectHelper, File> tuple : items) {
			ProjectHelper left = tuple.left();
			if (left == null) {
				continue;
			}
			result++;
		}
		return result;
	}

	/**
	 * 获取打开项目的个数（只读+编辑）
	 * 
	 * @return
	 */
	public int getOpenSize() {
		return getProjectHelpers().size();
	}

	public boolean closeProject(int prjID) {
		if (CollectionUtil.isTuplesEmpty(items)) {
			return false;
		}
		// Empty slots and indexes past the end give a null helper, and closeProject(ProjectHelper)
		// turns that into false.
		if (prjID < 0 || prjID > items.size()) {
			return false;
		}

		ProjectHelper helper = getProjectHelper(prjID);
		return closeProject(helper);
	}

	public boolean closeProject(ProjectDataModel pdm) {

		return closeProject(getProjectHelper(pdm));
	}

	public boolean closeProject(Project project) {

		ProjectHelper projectHelper = getProjectHelper(project);
		return closeProject(projectHelper);
	}

	public boolean closeProject(File prjFile) {
		return closeProject(getProjectHelper(prjFile));
	}

	public boolean closeProject(ProjectHelper helper) {

		if (helper == null) {
			return false;
		}

		// The helper is closed, unregistered and announced only when the operation layer agrees to
		// close it.
		if (prjOperation.close(helper)) {
			helper.close();
			removeProjectHelper(helper);
			notifyListeners(helper.getProject(), ProjectEvent.CLOSE);
		}

		// Once a non-null helper is given, true is returned whether or not the operation layer
		// allowed the close.
		return true;
	}

	public void closeAllProject() {

		if (CollectionUtil.isTuplesEmpty(items)) {
			return;
		}
		// Closing only vacates slots, so items.size() stays fixed and the loop visits every slot
		// once. Slots that are already empty just return false.
		for (int i = 0; i < items.size(); i++) {
			closeProject(i);
		}
	}

	public void loadProject(ProjectHelper ph) throws RemoteBusinessException {

		if (ph != null) {
			// Listeners hear OPEN only after load returns; if load throws RemoteBusinessException,
			// no event is sent.
			prjOperation.load(ph);
			notifyListeners(ph.getProject(), ProjectEvent.OPEN);
		}
	}

	@Deprecated
	public void saveProject(int prjID) throws RemoteBusinessException {
		ProjectHelper ph = getProjectHelper(prjID);
		saveProject(ph);
	}

	/**
	 * 保存活动文档
	 * 
	 * @throws RemoteBusinessException
	 */
	public void saveActiveProject() throws RemoteBusinessException {

		// Goes through the slot-index overload, so a missing or vacated active slot saves nothing.
		saveProject(activeProjectBrfID);
	}

	/**
	 * 保存活动文档
	 * 
	 * @throws RemoteBusinessException
	 */
	public void saveActProject() throws RemoteBusinessException {

		ProjectHelper ph = getProjectHelper(activeProjectBrfID);
		saveProject(ph);
	}

	public void saveProject(Project project) throws RemoteBusinessException {

		ProjectHelper ph = getProjectHelper(project);
		saveProject(ph);
	}

	public void saveProject(File path) throws RemoteBusinessException {

		ProjectHelper ph = getProjectHelper(path);
		saveProject(ph);
	}

	/**
	 * 
	 * @param projectFile 当前文档的位置
	 * @param saveAsFile 另存为的位置
	 * @throws RemoteBusinessException
	 */
	public void saveAsProject(File projectFile, File saveAsFile) throws RemoteBusinessException {

		// Does nothing if the target file is already open in a live slot, so two slots never point
		// at the same file.
		ProjectHelper saveAsHelper = getProjectHelper(saveAsFile);
		if (saveAsHelper != null) {
			// 说明已存在一个
			return;
		}

		ProjectHelper ph = getProjectHelper(projectFile);
		if (ph == null)
			return;

		// 把之前的附件，剪切到新的文件目录下面
		File oldFolder = ph.getWorkAttachFolder();
		// Attachments move to the folder derived from the new path. A failed move is only printed,
		// and the save-as still goes ahead.
		if (FileUtil.directoryExist(oldFolder)) {
			File newFolder = ph.getAttachFileFolder(saveAsFile.getPath());
			try {
				FileUtil.cutFile(oldFolder, newFolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// 更新
		Tuple<ProjectHelper, File> curTuple = items.findFirstByLeft(ph);
		// The slot and the data model are pointed at the new file before saving, so the save and
		// later path lookups use the new location.
		curTuple.setRight(saveAsFile);
		ph.getCurPrjDataModel().setPath(saveAsFile.getPath());

		// 保存文档加锁文档
		saveProject(ph);

	}

	/**
	 * Returns false for a missing or read-only helper. Otherwise it returns the operation layer's
	 * result and fires SAVE whatever that result is.
	 */
	public boolean saveProject(ProjectHelper ph) throws RemoteBusinessException {

		if (ph == null) {
			return false;
		}
		if (ph.isReadOnly()) {
			return false;
		}
		boolean result = false;
		if (ph != null && !ph.isReadOnly()) {
			result = prjOperation.save(ph);
			notifyListeners(ph.getProject(), ProjectEvent.SAVE);
		}
		return result;
	}

	public void saveNewTempProject(ProjectHelper ph) throws RemoteBusinessException {

		// Read-only helpers are skipped silently, with no listener event.
		if (ph != null && !ph.isReadOnly()) {
			prjOperation.saveNewProjectFromTemp(ph);
		}
	}

	public void saveAsTemplate(String src, String savePath) throws RemoteBusinessException {
		saveAsTemplate(new File(src), new File(savePath));
	}

	public void saveAsTemplate(File src, File savePath) throws RemoteBusinessException {

		ProjectHelper ph = getProjectHelper(src);
		// Only a live, writable helper for the source file is exported as a template; otherwise
		// nothing happens.
		if (ph != null && !ph.isReadOnly()) {
			prjOperation.saveAsTemplate(ph, savePath.getPath());
		}
	}

	/**
	 * Builds a new list of live helpers in slot order, so callers cannot change the registry
	 * through it.
	 */
	public List<ProjectHelper> getProjectHelpers() {
		List<ProjectHelper> result = new ArrayList<ProjectHelper>();
		List<ProjectHelper> lefts = items.lefts();

		for (ProjectHelper projectHelper : lefts) {
			if (projectHelper == null) {
				continue;
			}
			result.add(projectHelper);
		}
		return result;
	}

	public void saveAllProject() throws RemoteBusinessException {

		// With no live helpers the operation layer is not called. Otherwise all helpers are saved
		// in one call and each then fires its own SAVE event.
		int editOpenSize = getEditOpenSize();
		if (editOpenSize == 0) {
			return;
		}
		List<ProjectHelper> prjHelpers = getProjectHelpers();
		prjOperation.saveAll(prjHelpers);

		// notify change
		for (ProjectHelper ph : prjHelpers) {
			notifyListeners(ph.getProject(), ProjectEvent.SAVE);
		}
	}

	public void setProjectCtrl(IProjectCtrl projectCtrl) {

		this.projectCtrl = projectCtrl;
	}

	public int getActiveProjectBrfID() {
		return activeProjectBrfID;
	}

	public void setActiveProjectBrfID(int activeProjectBrfID) {
		// Rejects positions that have no live helper and logs them, so the active index only ever
		// changes to a live slot.
		ProjectHelper helper = getProjectHelper(activeProjectBrfID);
		if (helper == null) {
			HyLogUtil.logError("empty projecthelper index:" + activeProjectBrfID);
			return;
		}
		this.activeProjectBrfID = activeProjectBrfID;
	}

	public void setActiveProjectHelper(ProjectHelper helper) {

		if (helper == null) {
			return;
		}
		// A helper that is not registered sets the active index to -1, so there is then no active
		// project.
		activeProjectBrfID = getProjectHelperIndex(helper);
	}

	public void addListener(IPrjEventListener listener) {

		listeners.add(listener);
	}

	/**
	 * Adds in argument order; duplicates are not filtered, so a listener added twice is triggered
	 * twice.
	 */
	public void addListeners(IPrjEventListener... listeners) {
		for (IPrjEventListener listener : listeners) {
			addListener(listener);
		}
	}

	public void removeListener(IPrjEventListener listener) {

		listeners.remove(listener);
	}

	/**
	 * Project IDs recorded here are only stored and queried through isIdFromSet.
	 */
	public void addIdToSet(String projectID) {
		notDrametiaProject.add(projectID);
	}

	/**
	 * 是否从Set中获取到projectID
	 * 
	 * @param projectID
	 * @return
	 */
	public boolean isIdFromSet(String projectID) {
		return notDrametiaProject.contains(projectID);
	}

	/**
	 * 获取当前项目所使用的清单库
	 * 
	 * @return
	 */
	public static List<IListingService.ListingDBDef> getListingDBs() {
		Project prj = getInstance().getActiveProject();
		return getListingDBs(prj);
	}

	/**
	 * 获取当前项目所使用的清单库
	 * 
	 * @return
	 */
	public static List<IListingService.ListingDBDef> getListingDBs(Project prj) {
		// A null project still yields a single-entry list, because getListingDBDef(null) returns
		// LISTING08.
		IListingService.ListingDBDef listingDBDef = getListingDBDef(prj);
		List<IListingService.ListingDBDef> dbs = new ArrayList<IListingService.ListingDBDef>();
		dbs.add(listingDBDef);

		if (prj == null) {
			return dbs;
		}

		// For S-listing projects the two libraries are paired with SLLISTING20 first. A LISTING13
		// project gets SLLISTING20 placed before it, and an SLLISTING20 project gets LISTING13
		// appended, so both end up as [SLLISTING20, LISTING13].
		if (prj.isSListingCalcType()) {
			if (listingDBDef == IListingService.ListingDBDef.LISTING13) {
				dbs.add(0, IListingService.ListingDBDef.SLLISTING20);
			} else if (listingDBDef == IListingService.ListingDBDef.SLLISTING20) {
				dbs.add(IListingService.ListingDBDef.LISTING13);
			}
		}

		return dbs;
	}

	/**
	 * Returns the given code unchanged when it names one of the active project's libraries, and
	 * null when it does not or when the code is null.
	 */
	public static String hasInListingDB(String listingDef) {
		if (listingDef == null) {
			return null;
		}
		List<IListingService.ListingDBDef> listingDBs = getListingDBs();
		if (CollectionUtil.isEmpty(listingDBs)) {
			return null;
		}
		for (IListingService.ListingDBDef listingDBDef : listingDBs) {
			if (StringUtil.sameStr(listingDBDef.getListingDBDef(), listingDef)) {
				return listingDef;
			}
		}

		return null;
	}

	/**
	 * 获取当前项目的清单库类型
	 * 
	 * @return
	 */
	public static IListingService.ListingDBDef getListingDBDef() {

		Project prj = getInstance().getActiveProject();
		return getListingDBDef(prj);
	}

	/**
	 * 获取CostItem对应项目的清单库
	 * 
	 * @param ci
	 * @return
	 */
	public static IListingService.ListingDBDef getListingDBDef(CostItem ci) {
		// Resolves the library for the project that owns this cost item, defaulting to LISTING08
		// when there is no item or no root project.
		Project prj = null;
		if (ci == null) {
			return IListingService.ListingDBDef.LISTING08;
		}

		if (!(ci instanceof Project)) {
			prj = (Project) ci.getRoot();
		} else {
			prj = (Project) ci;
		}
		if (prj == null) {
			return IListingService.ListingDBDef.LISTING08;
		}

		// A library registered for the project's UUID takes priority over the one derived from the
		// project's own data.
		IListingService.ListingDBDef listingDB = IListingService.ListingDBDef.getListingDB(prj.getPrjUUID());
		if (listingDB != null) {
			return listingDB;
		}

		return ListingDBCodeUtil.getListingDBDef(prj);
	}

	public List<RecentFileModel> getRecentFiles() {
		return recentFiles;
	}

	public void setRecentFiles(List<RecentFileModel> recentFiles) {
		this.recentFiles = recentFiles;
	}

	public void addRecentFiles(String filePath, String projectName) {
		// Files under the JVM temp directory, or under the system temp path when that property is
		// empty or missing, are not recorded; the match ignores case.
		String userDataFilePath = System.getProperty("java.io.tmpdir");
		if (StringUtil.isStringEmptyOrNull(userDataFilePath) || !FileUtil.directoryExist(userDataFilePath)) {
			userDataFilePath = SystemPathInfo.getSystemTmpFilePath();
		}
		// 这个文件路径为空的
		if (StringUtil.isEmpty(filePath)) {
			return;
		}
		// 位于临时目录下的文件不记录
		if (!StringUtil.isEmpty(userDataFilePath) && filePath.toLowerCase().contains(userDataFilePath.toLowerCase())) {
			return;
		}
		RecentFileModel model = new RecentFileModel();
		java.io.File file = new java.io.File(filePath);
		model.setAppType(ApplicationInfo.ApplicationType);
		model.setFileName(file.getName());
		model.setFilePath(file.getParent());
		model.setName(projectName);
		if (recentFiles == null) {
			recentFiles = new ArrayList<RecentFileModel>();
		}
		// An empty list just takes the entry. Otherwise the same full path is dropped and the new
		// entry goes to the front, so re-adding B to [A, B, C] gives [B, A, C].
		if (CollectionUtil.isEmpty(recentFiles)) {
			recentFiles.add(model);
			return;
		}
		for (RecentFileModel item : recentFiles) {
			if (item.getFullFilePath().equals(model.getFullFilePath())) {
				// Breaking right after the removal avoids a ConcurrentModificationException from
				// the enhanced for loop.
				recentFiles.remove(item);
				break;
			}
		}
		recentFiles.add(0, model);
	}

}
