/*
 * Locates project working files: a "Project" folder under the user home or the workbench path,
 * chosen by SystemPathInfo.moveToUserHome, holding per-project folders and files named by the MD5
 * of the project path. It also offers two deletion helpers, one for the loose files of a folder
 * and one for a folder plus an output file.
 */
package com.drametia.mole.project.projectoperate;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.support.encrypt.MD5Util;
import com.drametia.support.tools.FileUtil;

import java.io.File;

/**
 * 项目控制工具类
 */
public class ProjectCtrlUtils
{
	/**
	 * 项目文件夹名
	 */
	public static final String PROJECT_FOLDER_PREFIX = "Project";

	/**
	 * 获取项目文件所在文件夹路径
	 * 
	 * @return
	 */
	public static File getProjectFolderPath()
	{
		// This static flag alone decides the base directory, and it is read on every call.
		if (SystemPathInfo.moveToUserHome) {
			return new File(SystemPathInfo.USER_HOME_DIR,PROJECT_FOLDER_PREFIX);
		}
		return new File(SystemPathInfo.getWorkBenchPath(), PROJECT_FOLDER_PREFIX);
	}
	
	/**
	 * 以项目路径的md5值为文件夹名 作为放置项目文件文件夹路径
	 * @param prjPath 项目路径
	 * @return
	 */
	public static File getFolderPath(String prjPath){
		File projctFolder = getProjectFolderPath();
		String idPath = MD5Util.getMD5(prjPath);
		File folder = new File(projctFolder,idPath);
		
		if (!folder.exists())
		{// 判断是否存在该文件夹，如果不存在，则创建该文件夹
			// mkdirs also creates the "Project" root if it is missing.
			folder.mkdirs();
		}
		return folder;
	}
	
	/**
	 * 通过创建文件名，创建保存项目文件路径
	 * @return
	 */
	public static String genFilePath(String prjPath){
		File rootFolder = getProjectFolderPath();
		// Unlike getFolderPath, this only builds the path directly under the root and creates
		// nothing, e.g. root/m plus FileExtension.FILE_EXTENSION.
		File saveFile = new File(rootFolder,MD5Util.getMD5(prjPath) + FileExtension.FILE_EXTENSION);
		return saveFile.getPath();
	}
	
	/**
	 * 删除文件夹下所有的文件，不删除文件夹
	 * @param projectFolder
	 */
	public static void deleteFolderFile(File projectFolder){
		if(projectFolder.exists()){
			for (File file : projectFolder.listFiles())
			{
				// Only plain files are removed, so subfolders and the folder itself remain.
				if(file.isFile()){
					file.delete();
				}
			}
		}
	}
	
	/**
	 * 删除项目所有的缓冲文件，包括项目文件夹，项目文件，以及最后生成的项目中转文件
	 * @param folder
	 * @param outputFileName
	 */
	public static void deleteTempFile(File folder,String outputFileName){
		FileUtil.deleteFolder(folder);
		// After FileUtil.deleteFolder runs, the folder itself is deleted and the output file is
		// removed by path. None of the delete results are checked.
		folder.delete();
		new File(outputFileName).delete();
	}
}
