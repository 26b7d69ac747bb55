/*
 * Keeps a crash-recovery autosave copy of each open project. The autosave root folder comes from
 * the project-operation service, and each project's autosave file in it is named by the MD5 of the
 * project path plus ".autosave". Other methods check that file, read its time, back it up or
 * delete it. Backup goes into the BackupManager folder for the project's save path, pruning the
 * oldest backup first when that folder already exists. Starting or stopping autosave toggles the
 * timer of every open project helper, and stopping also empties the whole autosave root.
 */
package com.drametia.mole.project.projectoperate;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IProjectOptService;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.DateUtils;
import com.drametia.mole.project.inf.IProjectCtrl;
import com.drametia.mole.project.projectmanager.BackupManager;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.encrypt.MD5Util;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * 项目自动保存工具类
 */
public class AutoSaveUtils
{
	/**
	 * 自动保存文件后缀名
	 */
	private static final String AUTO_SAVE_EXTENSION = ".autosave";
	
	
	/**
	 * 获取项目文件自动保存文件夹
	 * @return
	 */
	public static File getPojectAutoSaveDisasterFolderPath(){
		// The path is asked from the service on every call and never cached, so a changed setting
		// is used on the next lookup.
		IProjectOptService autoSavePathService = ServiceFactory.createService(IProjectOptService.class);
		String projectAutoSaveFolderPath = autoSavePathService.getPrjAutoSavePath();
		File projectAutoSaveFolder = new File(projectAutoSaveFolderPath);
		if (!projectAutoSaveFolder.exists())
		{
			// mkdir creates only the last directory level, and its boolean result is not checked.
			projectAutoSaveFolder.mkdir();
		}
		return projectAutoSaveFolder;
	}
	
	/**
	 * 以项目路径的md5值为文件夹名，作为放置项目文件自动保存 文件保存路径 *如果没有该文件夹，则自动创建文件夹*
	 * @param prjPath 项目路径
	 * @return
	 */
	public static File getAutoSaveDisasterFolderPath(String prjPath){
		File projectAutoSaveFolderPath = getPojectAutoSaveDisasterFolderPath();
		// The subfolder name is the MD5 of prjPath, so the same project path always maps to the
		// same folder, which mkdirs creates together with any missing parents.
		File autoSaveFolder = new File(projectAutoSaveFolderPath,MD5Util.getMD5(prjPath));
		if(!autoSaveFolder.exists()){	//如果该文件夹不存在，则创建文件夹
			autoSaveFolder.mkdirs();
		}
		return autoSaveFolder;
	}
	
	/**
	 * 通过项目信息，生成对应的自动保存的项目文件
	 * @param pdm
	 * @return
	 */
	public static File genAutoSaveDisasterFilePath(ProjectDataModel pdm){
		// The file sits directly in the autosave root, not in the per-project subfolder of
		// getAutoSaveDisasterFolderPath. Resolving the root also creates it if missing.
		return new File(getPojectAutoSaveDisasterFolderPath(),genAutoSaveFileName(pdm));
	}
	
	/**
	 * 以项目路径的md5值加自动保存后缀名 作为 放置项目自动保存文件名
	 * @param pdm
	 * @return
	 */
	public static String genAutoSaveFileName(ProjectDataModel pdm){
		StringBuilder stringBuilder = new StringBuilder();
		// The key is pdm.getPath(): a path whose MD5 is m gives the name "m.autosave".
		stringBuilder.append(MD5Util.getMD5(pdm.getPath()));
		stringBuilder.append(AUTO_SAVE_EXTENSION);
		return stringBuilder.toString();
	}
	
	/**
	 * 删除自动保存文件夹，即在删除自动保存文件夹中所有的文件之后，删除自动保存文件夹
	 * @param folder
	 */
	public static void deleteAutoSaveFolder(File folder){
		// deleteFolderFile removes only plain files, so this delete succeeds only when the folder
		// held no subfolders. Neither result is checked.
		ProjectCtrlUtils.deleteFolderFile(folder);
		folder.delete();
	}
	
	/**
	 * 删除该项目自动保存文件
	 * @param pdm
	 */
	public static void deleteAutoSaveFile(ProjectDataModel pdm){
		File autoSaveFile = AutoSaveUtils.genAutoSaveDisasterFilePath(pdm);
		if(autoSaveFile.exists()){
			autoSaveFile.delete();
		}
	}
	
	
	/**
	 * 备份自动保存文件
	 * @param ProjectDataModelSingle
	 */
	public static void backupAutoSaveFile(ProjectDataModel ProjectDataModelSingle){
		// A backup is made only when the autosave file exists, and otherwise nothing happens.
		File autoSaveFile = AutoSaveUtils.genAutoSaveDisasterFilePath(ProjectDataModelSingle);
		if(autoSaveFile.exists()){
			String projectPath = ProjectDataModelSingle.getFilePath();
			String projectName = ProjectDataModelSingle.getFileName();
			BackupManager manager = new BackupManager(projectPath,projectName);
			// The backup folder comes from getSavePath(), while the manager is built from
			// getFilePath() and getFileName(). An existing folder has its oldest backup pruned
			// before the new copy is added, and a missing one is created.
			File backupFolder = BackupManager.getBackupFolderPath(ProjectDataModelSingle.getSavePath());
			if(backupFolder.exists()){
				manager.deleteOldestBackupFile(backupFolder);
			}else{
				backupFolder.mkdirs();
			}
			//开始备份
			File backupFilePath = getBackupFilePath(ProjectDataModelSingle.getSavePath(),projectName,autoSaveFile);
			FileUtil.copyFile(autoSaveFile, backupFilePath);
		}
	}
	
	/**
	 * 获取备份文件路径
	 * @param filePath 项目文件路径
	 * @param projectName 项目名称
	 * @param autoSaveFile 自动保存的项目文件
	 * @return
	 */
	private static File getBackupFilePath(File filePath,String projectName,File autoSaveFile){
		File backupFolderPath = BackupManager.getBackupFolderPath(filePath);
		// The name is projectName + "." + MD5 of the save path + "." + a 14-digit time, e.g.
		// "Demo.m.yyyyMMddHHmmss" with the digits filled in.
		String backupFilePostfix = "." + MD5Util.getMD5(filePath.getPath()) + getBackupFilePostfix(autoSaveFile);
		return (new File(backupFolderPath,(projectName + backupFilePostfix)));
	}
	
	/**
	 * 获取备份文件的后缀
	 * @param autoSaveFile 自动保存的项目文件
	 * @return
	 */
	private static String getBackupFilePostfix(File autoSaveFile){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// The autosave file's last-modified time is used, not the current time, so backing up an
		// unchanged autosave file twice targets the same backup path.
		String formatTime = dateFormat.format(autoSaveFile.lastModified());
		StringBuilder builder = new StringBuilder(".");
		builder.append(formatTime);
		return builder.toString();
	}
	
	/**
	 * 删除自动保存文件夹内所有的文件与文件夹
	 */
	public static void deleteAllAutoSaveFolderAndFile(){
		File pojectAutoSaveFolder = getPojectAutoSaveDisasterFolderPath();
		if(pojectAutoSaveFolder.exists()){
			for (File autoSaveFile : pojectAutoSaveFolder.listFiles())
			{
				// Subfolders lose only their direct files before their own delete is attempted,
				// and plain files in the root are deleted outright.
				if(autoSaveFile.isDirectory()){
					deleteAutoSaveFolder(autoSaveFile);
				}
				if(autoSaveFile.isFile()){
					autoSaveFile.delete();
				}
			}
		}
		return;
	}
	
	/**
	 * 判断项目自动保存文件是否存在
	 * @param pdm 项目信息
	 * @return
	 */
	public static boolean isAutoSaveDisasterFileExist(ProjectDataModel pdm){
		File autoSaveFile = genAutoSaveDisasterFilePath(pdm);
		if(autoSaveFile.exists()){
			return true;
		}
		return false;
	}
	
	/**
	 * 获取自动保存时间
	 * @param pdm
	 * @return
	 */
	public static String getAutoSaveTime(ProjectDataModel pdm){
		File autoSaveFile  = AutoSaveUtils.genAutoSaveDisasterFilePath(pdm);
		// File.lastModified returns 0 for a missing file, which would format as the epoch in the
		// default time zone.
		long lastModifyTime = autoSaveFile.lastModified();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(lastModifyTime);
		return DateUtils.formatDate(calendar.getTime(),"yyyy-MM-dd HH:mm:ss");
	}
	
	/**
	 * 开启 所有项目 自动保存功能
	 */
	public static void startAutoSaveFunctionOfProjects()
	{
		autoSaveFunc(true);
	}
	/**
	 * 停止 所有项目 自动保存功能
	 */
	public static void stopAutoSaveFunctionOfProjects()
	{
		// Timers are stopped before the autosave root is wiped.
		autoSaveFunc(false);
		//在关闭所有自动保存后，删除所有自动保存文件
		deleteAllAutoSaveFolderAndFile();
	}
	
	/**
	 * With key true, each helper's timer starts for its project. With false, each timer is
	 * stopped.
	 */
	private static void autoSaveFunc(boolean key)
	{
		// The helpers of all currently managed projects come from the ProjectHelperManager
		// singleton.
		List<ProjectHelper> ProjectHelperList = ProjectHelperManager.getInstance().getProjectHelpers();
		if(CollectionUtil.isEmpty(ProjectHelperList)){
			//没有项目，则直接返回
			return;
		}
		for (ProjectHelper helper : ProjectHelperList){
			IProjectCtrl projectCtrl = helper.getProjectCtrl();
			if(key){
				projectCtrl.startAutoSaveTimer(helper.getProject());
			}else{
				projectCtrl.stopAutoSaveTimer();
			}
		}
	}
	
	/**
	 * 获取自动保存配置的时间间隔，获取到后格式化为毫秒数
	 * @return 返回格式化好的毫秒数
	 */
	public static long getAutoSaveInterval(){
		int intervalMinute = GlobalParamsUtils.getAutoSaveIntervalMinute();
		// Minutes become milliseconds, e.g. 5 gives 5*60*1000 = 300000. The product is computed in
		// int and only then widened to long.
		return (intervalMinute * 60 * 1000);
	}

}
