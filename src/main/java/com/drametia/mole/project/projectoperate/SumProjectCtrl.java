/*
 * Opens an encrypted, compressed project file and returns the loaded Project; the save, template,
 * timer, notify and close methods have empty bodies or return fixed values. loadProject clears the
 * working folder and decrypts the file, starting at the offset found by ProjectContentService,
 * into a temp file. It unzips that file into the folder, then loads the Project through a system
 * persistent whose persist list is reduced to the project and survey entries, and finally links
 * back-references. The owner ProjectHelper supplies the current data model, so setOwner must be
 * called before loadProject. The controller's progressTool is handed to the persistent, so both
 * report to one tool.
 */
package com.drametia.mole.project.projectoperate;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.extend.builder.util.RefBuilder;
import com.drametia.atom.cost.security.protect.LoginInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.persistent.inf.AbstractPersist;
import com.drametia.mole.persistent.inf.AbstractProjectPersistent;
import com.drametia.mole.persistent.inf.IProjectCrypt;
import com.drametia.mole.persistent.inf.ProjectCryptManager;
import com.drametia.mole.persistent.inf.ProjectPersistentManager;
import com.drametia.mole.persistent.project.persist.ProjectPersist;
import com.drametia.mole.persistent.project.persist.ProjectSurveyPersist;
import com.drametia.mole.project.inf.IProjectCtrl;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.projectfile.constant.ProjectFileConstant;
import com.drametia.mole.projectfile.file.ProjectContentService;
import com.drametia.support.progress.DefaultProgressTool;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.zip.CompressManager;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * 工程文件操作工具类
 */
public class SumProjectCtrl implements IProjectCtrl { 
	// 进度工具类
	private IProgressTool progressTool = new DefaultProgressTool();
	/**
	 * Holds the current project data model (path, file path, file name); it stays null until
	 * setOwner receives a non-null helper.
	 */
	private ProjectHelper owner;

	/**
	 * 构建系统持久化工具类，只保留工程及工程概况的持久化
	 * 
	 * @param fileVer 工程文件版本
	 */
	private AbstractProjectPersistent buildSysPersistent(String fileVer) {
		// This is the same working folder that loadProject clears and unzips into.
		File saveFolderPath = ProjectCtrlUtils.getFolderPath(owner.getCurPrjDataModel().getPath());
		// 构建系统持久化工具类
		AbstractProjectPersistent prjPersistent = buildSysPersistent(fileVer, saveFolderPath, false);
		List<AbstractPersist> persists = prjPersistent.getPersists();
		// Iterator.remove filters the list while it is being walked, avoiding
		// ConcurrentModificationException; only ProjectPersist and ProjectSurveyPersist entries
		// are kept.
		for (Iterator<AbstractPersist> iterator = persists.iterator(); iterator.hasNext();) {
			AbstractPersist next = iterator.next();
			if (next instanceof ProjectPersist || next instanceof ProjectSurveyPersist) {
				continue;
			} else {
				iterator.remove();
			}
		}
		return prjPersistent;
	}

	/**
	 * 构建系统持久化工具类
	 * 
	 * @param fileVer    工程文件版本
	 * @param saveFolder 保存文件夹
	 * @param startThr   是否启动线程保存
	 * @return 系统持久化工具类
	 */
	private AbstractProjectPersistent buildSysPersistent(String fileVer, File saveFolder, boolean startThr) {
		// The manager receives the folder and the thread flag as an Object array, in that order.
		AbstractProjectPersistent systemPersist = ProjectPersistentManager.getManager().getSystemPersistent(fileVer,
				new Object[] { saveFolder, startThr });
		systemPersist.setProgressTool(progressTool);
		return systemPersist;
	}

	@Override
	public void setOwner(ProjectHelper owner) {
		// A null owner is ignored, and any earlier owner is kept.
		if (owner != null) {
			this.owner = owner;
		}
	}

	/**
	 * 获取打开工程的工程文件加密工具类
	 * 
	 * @return IProjectCrypt工程加密工具类
	 */
	private IProjectCrypt getOpenProjectCrypt() {
		// The crypt is chosen by the current-version constant, not by a version read from the
		// file.
		return ProjectCryptManager.getProjectCrypt(ProjectFileConstant.CUR_PROJECT_VERSINO);
	}

	@Override
	public void setProgressTool(IProgressTool tool) {
		progressTool = tool;

	}

	@Override
	public boolean fileIsOpen() {
		// This returns false in every case.
		return false;
	}

	/**
	 * 获取打开工程的工程文件压缩工具类
	 * 
	 * @return 工程文件压缩工具类
	 */
	private CompressManager getOpenProjectCompress() {
		return ProjectCryptManager.getCompressService(ProjectFileConstant.CUR_PROJECT_VERSINO);
	}

	@Override
	public Project loadProject(boolean readOnly) throws IOException, BusinessException {
		// Progress starts with a total of 100.
		progressTool.startProgress(100);

		// The folder is cleared first so leftovers from an earlier load do not mix with the newly
		// unzipped files.
		File folder = ProjectCtrlUtils.getFolderPath(owner.getCurPrjDataModel().getPath());
		// 删除工程工作区(临时文件)中的文件
		ProjectCtrlUtils.deleteFolderFile(folder);

		// 保存解密后的文件路径
		String saveDecFilePath = ProjectCtrlUtils.genFilePath(owner.getCurPrjDataModel().getPath());
		progressTool.startSubTask("正在读取工程");
		// 创建工程对象
		Project project = null;
		ProjectDataModel pdm = owner.getCurPrjDataModel();
		File prjFile = new File(pdm.getFilePath(),pdm.getFileName());
		// 读取加密工程文件内容得到加密工程文件起始位置
		int start = ProjectContentService.getEncryProjectContent(prjFile);
		// 判断工程文件版本是否支持
		if (!ProjectFileConstant.isSupportFileVer(ProjectFileConstant.CUR_PROJECT_VERSINO)) {
			// This branch is outside the try/finally, so the temp files are removed here before
			// the exception is thrown.
			ProjectCtrlUtils.deleteTempFile(folder, saveDecFilePath);
			throw new BusinessException("该工程文件的版本高于当前软件版本，请升级软件。");
		} else {
			try {
				// 获取加密类进行工程文件的解密工作
				getOpenProjectCrypt().decryptProjectContent(prjFile, start, new File(saveDecFilePath));
				progressTool.updateProgress(10);
				// 解压文件夹中的文件
				try {
					// Any unzip failure is rethrown as IOException, so it fits the method's
					// declared exceptions.
					getOpenProjectCompress().unzip(new File(saveDecFilePath), folder);
				} catch (Exception e) {
					e.printStackTrace();
					throw new IOException(e);
				}
				progressTool.updateProgress(10);
				progressTool.startSubTask("正在解析工程");
				// 加载工程对象
				project = buildSysPersistent(ProjectFileConstant.CUR_PROJECT_VERSINO).loadProject();
				// 有金额但无登录日志的工程文件不是本软件生成的，拒绝打开
				LoginInfo loginInfo = project.getLoginInfo();
				// A file with a non-zero total and either no login info or an empty log list is
				// rejected. For example, total 0 with no logs opens, while total 1500.0 with no
				// logs throws; the finally block still deletes the temp files.
				if (!NumberUtil.doubleIsZero(project.getTotal()) && (loginInfo == null || CollectionUtil.isEmpty(loginInfo.getLogs()))) {
					throw new BusinessException(pdm.getFileName()+"不是示例计价软件工程文件，无法打开。");
				}
				// 建立关联关系
				buildProjectRef(project);
				progressTool.startSubTask("成功解析工程");
			} finally {
				// 删除工作区文件
				ProjectCtrlUtils.deleteTempFile(folder, saveDecFilePath);
			}
		}

		progressTool.updateProgress(5);
		return project;
	}

	/**
	 * 构建项目间关联关系
	 * 
	 * @param project 工程对象
	 */
	private void buildProjectRef(Project project) {
		// A null project is left alone.
		if (project != null) {

			// instanceof is also false for a null param, so this guards the setProject call.
			if (project.getProjectParam() instanceof ProjectParam) {
				project.getProjectParam().setProject(project);
			}

			// The survey's owner is set before RefBuilder builds the survey references.
			if (project.getSurvey() != null) {
				project.getSurvey().setOwner(project);
				RefBuilder.buildProjSurveyRef(project.getSurvey());
			}

			// The project is passed as both arguments.
			RefBuilder.buildBaseItemRef(project, project);

		}
	}

	@Override
	public void close() {
	}

	@Override
	public boolean saveProjectfromTemplate(Project project) throws IOException, BusinessException {
		// The save and template methods do nothing and return false.
		return false;
	}

	@Override
	public boolean saveAsTemplate(Project project, String path) throws IOException, BusinessException {
		return false;
	}

	@Override
	public boolean saveProject(Project project) throws IOException, BusinessException {
		return false;
	}
	
	@Override
	public boolean saveProject(Project project, boolean isSaveContent) throws IOException, BusinessException {
		return false;
	}

	@Override
	public void notifyServer() {
	}

	@Override
	public void startAutoSaveTimer(Project project) {
	}

	@Override
	public void stopAutoSaveTimer() {
	}

	@Override
	public void forceCloseTimer() {
	}

	@Override
	public boolean exportProjectWithMon(File file) throws IOException {
		// This returns true without writing the given file.
		return true;
	}

}
