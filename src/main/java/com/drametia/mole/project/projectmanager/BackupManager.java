/*
 * Keeps timestamped copies of one project file and prunes them. backupProjectFile copies the file
 * into a folder chosen by the global backup type, naming the copy projectName, a dot, the MD5 of
 * the file's full path, a dot and a yyyyMMddHHmmss timestamp. Before copying,
 * deleteOldestBackupFile makes room once plain backups reach the limit: it deletes the oldest, or
 * with history backup on, turns the last copy of each earlier day into a .history file.
 * getBackupFiles lists plain backups newest first, then history files.
 */
package com.drametia.mole.project.projectmanager;

import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.support.encrypt.MD5Util;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.NumberUtil;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class BackupManager {

	/**
	 * 备份文件位置
	 */
	public static final int POS_BACKUP = 14;
	/**
	 * 备份文件夹名称
	 */
	public static String BACKUP_FOLDER = ".backup";
	
	/**
	 * 历史备份文件后缀
	 */
	public static String BACKUP_HISTORY = "history";
	
	/**
	 * Directory of the project file; paired with projectName it gives the full path that is hashed
	 * into every backup name.
	 */
	private String projectPath;
	private String projectName;
	
	/**
	 * 构造函数
	 * @param filePath  工程文件路径
	 * @param fileName  工程文件名称
	 */
	public BackupManager(String filePath,String fileName){
		projectPath = filePath;
		projectName = fileName;
	}
	
	/**
	 * 备份工程文件
	 */
	public void backupProjectFile() {
		//验证是否需要备份工程
		boolean isNeedBackup = GlobalParamsUtils.isBackupFunctionStart();
		if(!isNeedBackup){
			return;
		}
		File file = new File(projectPath,projectName);
		if(file.exists()){
			File backupFolder = BackupManager.getBackupFolderPath(file);
			// Pruning runs before the copy because it removes size + 1 - limit files, leaving room
			// for the one about to be added; a missing folder is created instead.
			if(backupFolder.exists()){
				deleteOldestBackupFile(backupFolder);
			}
			else{
				backupFolder.mkdirs();
			}
			FileUtil.copyFile(file, getBackupFilePath(file));
		}
	}
	
	/**
	 * 复原工程文件
	 * @param backupFilePath 备份文件路径
	 */
	public void revertProjectFile(File backupFilePath) {
		// The backup is first copied to a .revert sibling, so the project file is deleted only
		// after a full copy exists; that copy is then renamed into its place.
		File revertPath = new File(projectPath,projectName+".revert");
		boolean copyResult = FileUtil.copyFile(backupFilePath, revertPath);
		//如果复制成功
		if(copyResult){
			File sourcefile =  new File(projectPath,projectName);
			//删除源文件
			sourcefile.delete();
			//重命名revert文件
			revertPath.renameTo(sourcefile);
		}
		
	}
	
	/**
	 * 删除备份文件
	 * @param backupFilePath
	 */
	public void deleteBackupFile(String backupFilePath) {

		File backupFile = new File(backupFilePath);
		if(backupFile.exists()){
			backupFile.delete();
		}
	}
	
	/***
	 * 获取备份文件列表
	 * @return
	 */
	public List<File> getBackupFiles() {
		File backupFolder = getBackupFolderPath(new File(projectPath,projectName));
		List<File> backUpFiles = new ArrayList<File>();
		// With no backup folder an empty list is returned; otherwise plain backups come first,
		// newest first, and history files follow.
		if(backupFolder.exists()){
			//过滤出所有的备份文件
			List<File> pureBakFiles = getPureBakFiles(backupFolder);
			//按时间逆向排列
			Collections.sort(pureBakFiles,new FileComparatorDesc());
			backUpFiles.addAll(pureBakFiles);
			
			List<File> historyBakFiles = getHistoryBakFiles(backupFolder);
			/** 历史备份文件按天排序 **/
			Collections.sort(historyBakFiles,new HistoryFileComparatorDesc());
			backUpFiles.addAll(historyBakFiles);
		}
		return backUpFiles;
	}
	
	/**
	 * 通过文件名称，获取备份时间
	 * @param backupFile
	 * @return
	 */
	public String getBackupDate(File backupFile) {
		// Strips .history, keeps the text after the last dot, and splits its 14 digits as
		// yyyy-MM-dd HH:mm:ss; for example 12345678901234 becomes 1234-56-78 90:12:34.
		String backupFileName = backupFile.getName().toLowerCase().replaceAll("\\."+BACKUP_HISTORY, "");
		int index = backupFileName.lastIndexOf(".") + 1;
		String backupDate = backupFileName.substring(index);
		StringBuffer strbufBackupDate = new StringBuffer();
		strbufBackupDate.append(backupDate.substring(0, 4));
		strbufBackupDate.append("-");
		strbufBackupDate.append(backupDate.substring(4, 6));
		strbufBackupDate.append("-");
		strbufBackupDate.append(backupDate.substring(6, 8));
		strbufBackupDate.append(" ");
		strbufBackupDate.append(backupDate.substring(8, 10));
		strbufBackupDate.append(":");
		strbufBackupDate.append(backupDate.substring(10, 12));
		strbufBackupDate.append(":");
		strbufBackupDate.append(backupDate.substring(12));
		return strbufBackupDate.toString();
	}
	
	/**
	 * 获取备份文件夹路径
	 * @param filePath
	 * @return
	 */
	public static File getBackupFolderPath(File filePath) {	
		int type = GlobalParamsUtils.getBackupType();
		return getBackupFolderByType(filePath, type);
	}
	
	/**
	 * 根据不同的备份路径来设定具体的路径
	 * @param filePath
	 * @param type
	 * @return
	 */
	private static File getBackupFolderByType(File filePath,int type) {
		// Types 1 and 2 give a folder shared by all projects, hence the path MD5 in backup names;
		// type 2 falls back to the default work path when no user path is set, and any other type
		// uses .backup beside the project file.
		switch(type){
			case 1:{
				String path = SystemPathInfo.getDefaultWorkBackupPath();
				return new File(path);
			}
			case 2:{
				String path = GlobalParamsUtils.getUserBackupPath();
				if(path==null){
					path = SystemPathInfo.getDefaultWorkBackupPath();
				}
				return new File(path);
			}
			default :{
				return new File(filePath.getParent(),BACKUP_FOLDER);
			}
		}
	}
	
	/**
	 * 获取备份文件后缀
	 * @return
	 */
	private String getBackupFilePostfix(File filePath){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar calendar = Calendar.getInstance();
		Date systemTime = calendar.getTime();
		String pathMd5 = "";
		// With a null file the MD5 part is omitted and the result is a dot plus the timestamp,
		// which deleteOrRenameFiles relies on to cut out today's yyyyMMdd.
		if(filePath!=null){
			pathMd5 = "."+MD5Util.getMD5(filePath.getPath());
		}
		String formatTime = dateFormat.format(systemTime);
		return pathMd5+"."+formatTime;
	}
	
	/**
	 * 获取备份文件路径
	 * @param filePath
	 * @return
	 */
	private File getBackupFilePath(File filePath) {
		File backupFolderPath = getBackupFolderPath(filePath);
		String backupFilePostfix = getBackupFilePostfix(filePath);
		return new File(backupFolderPath,projectName+backupFilePostfix);
	}
	
	/**
	 * 删除最老的备份文件
	 * @param backupFolder
	 */
	public void deleteOldestBackupFile(File backupFolder) {
		// Only plain backups count toward the limit; .history files are left alone by this method.
		List<File> pureBakFiles = getPureBakFiles(backupFolder);
        //备份文件数量上限
		int backupLimitCount = GlobalParamsUtils.getBackupCount();
        //判断备份文件数量，如果文件数量小于备份文件上限，则不删除最老的备份文件
		if(pureBakFiles.size()<backupLimitCount){
			return;
		}
		/**
		 * 按时间升序排列
		 */
		Collections.sort(pureBakFiles,new FileComparatorAsc());
		/** 是否开启历史备份 **/
		boolean isHistoryBackup = GlobalParamsUtils.isHistoryBackup();
		/** 没有开历史备份就直接删除相应个数文件,否则进行逻辑处理 **/
		if(!isHistoryBackup){
			deleteFilesByNormalWay(pureBakFiles,backupLimitCount);
		}else{
			deleteOrRenameFiles(pureBakFiles,backupLimitCount);
		}

	}

	/**
	 * 进行备份文件的删除和重命名
	 * @param pureBakFiles
	 * @param backupLimitCount
	 */
	private void deleteOrRenameFiles(List<File> pureBakFiles, int backupLimitCount) {
		/** 今天的备份文件后缀的时间字符串 **/
		String todayStr= getBackupFilePostfix(null).substring(1,9);
		/** 需要删除或重命名的文件个数 **/
		int removeCount = pureBakFiles.size() + 1 - backupLimitCount;
		// Walks the oldest removeCount files. For example, with limit 3 and files A1, A2, B1 from
		// earlier days A and B, removeCount is 1 and A1 is deleted because A2 shares its day. Once
		// the list is A2, B1, B2, A2 is renamed to history, so each earlier day keeps its last
		// copy.
		for( int index = 0;index < removeCount ;index++ ){
			/** 当前文件 **/
			File currentFile = pureBakFiles.get(index);
			String currentDay = getDayStrByFile(currentFile);
			/** 对于非当天的文件 **/
			if(currentDay.compareTo(todayStr)<0){
				/** 当前文件不是最后一个 **/
				if(index != pureBakFiles.size()-1){
					File nextFile = pureBakFiles.get(index+1);
					String nextDay = getDayStrByFile(nextFile);
					/** 当前文件和下一个的是同一天的，说明已经存在一个历史文件，该文件可以直接删除 **/
					if(currentDay.equals(nextDay)){
						currentFile.delete();
					}else{
						/** 该文件就要被修改成历史备份文件 **/
						renameToHistory(currentFile);
					}
				}else{
					/** 当前文件是最后一个,修改名称 **/
					renameToHistory(currentFile);
					return;
				}
			}else{
				currentFile.delete();
			}
		}
	}
	
	/**
	 * 把文件名称添加一个history字符串
	 * @param file
	 */
	private void renameToHistory(File file) {
		// The added .history suffix removes the file from getPureBakFiles, so it no longer counts
		// toward the limit.
		String historyPath = file.getPath() + "."+ BACKUP_HISTORY;
		File historyFile = new File(historyPath);
		file.renameTo(historyFile);
		
	}

	/**
	 * 通常的删除备份文件，即按时间删单个文件
	 * @param pureBakFiles
	 * @param backupLimitCount
	 */
	private void deleteFilesByNormalWay(List<File> pureBakFiles,
			int backupLimitCount) {
		//获取需要删除的文件
		int count = pureBakFiles.size() - backupLimitCount + 1;
		List<File> lstDeletes = new ArrayList<File>();
		// For example, 5 plain backups with a limit of 5 give count 1, so only the oldest is
		// deleted, and the new copy brings the total back to 5.
		for(int i=0;i<count;i++){
			File oldestBackupFile = pureBakFiles.get(i);
			lstDeletes.add(oldestBackupFile);
		}
		//执行删除
		for(File file:lstDeletes){
			file.delete();
		}
	}

	/**
	 * 通过文件获取文件中表示天的字符串
	 * @param file
	 * @return
	 */
	private String getDayStrByFile(File file) {
		String fileName = file.getName();
		String[] strings = fileName.split("\\.");
		// Takes the first 8 characters of the last dot segment, the yyyyMMdd of a plain backup's
		// timestamp; only plain backups are passed here.
		String fileDay = strings[strings.length-1];
		return fileDay.substring(0,8);
	}

	/**
	 * 按天逆序排列文件名称,用于历史备份文件排序
	 */
	private class HistoryFileComparatorDesc implements Comparator<File> {

		@Override
		public int compare(File source, File target) {
			String sourceName = source.getName();
			String targetName = target.getName();
			
			String[] sourceNameAry = sourceName.split("\\.");
			String[] targetNameAry = targetName.split("\\.");
			
			// The timestamp sits second to last because history names end in .history; the full
			// timestamp is compared, newest first.
			String sourcePostfix = sourceNameAry[sourceNameAry.length-2];
			String targetPostfix = targetNameAry[targetNameAry.length-2];
			
			return targetPostfix.compareTo(sourcePostfix);
		}

	}
	
	/**
	 * 按时间逆序排列文件名称
	 */
	private class FileComparatorDesc implements Comparator<File> {

		@Override
		public int compare(File source, File target) {
			String sourceName = source.getName();
			String targetName = target.getName();
			
			// The 14-digit timestamps have fixed width, so comparing them as strings orders them
			// by time; this comparator reverses that order.
			int sourceIndex = sourceName.lastIndexOf(".") + 1;
			int targetIndex = targetName.lastIndexOf(".") + 1;
			String sourcePostfix = sourceName.substring(sourceIndex);
			String targetPostfix = targetName.substring(targetIndex);
			
			return targetPostfix.compareTo(sourcePostfix);
		}

	}
	
	/**
	 * 按时间正序排列文件名称
	 */
	private class FileComparatorAsc implements Comparator<File> {

		@Override
		public int compare(File source, File target) {
			String sourceName = source.getName();
			String targetName = target.getName();
			int sourceIndex = sourceName.lastIndexOf(".") + 1;
			int targetIndex = targetName.lastIndexOf(".") + 1;
			String sourcePostfix = sourceName.substring(sourceIndex);
			String targetPostfix = targetName.substring(targetIndex);
			
			return sourcePostfix.compareTo(targetPostfix);
		}

	}
	
	/**
	 * 获取纯粹的备份文件
	 * @param backupFolder
	 * @return
	 */
	private List<File> getPureBakFiles(File backupFolder) {
		File[] backupFiles = backupFolder.listFiles(new BackupFileFilter());
		//按规则过滤备份文件
		List<File> pureFiles = new ArrayList<File>();
		if(CollectionUtil.isEmpty(backupFiles)){
			return pureFiles;
		}
		for(File file:backupFiles){
			if(!file.getName().endsWith(BACKUP_HISTORY)){
				pureFiles.add(file);
			}
		}
		return pureFiles;
	}
	
	private List<File> getHistoryBakFiles(File backupFolder) {
		File[] backupFiles = backupFolder.listFiles(new BackupFileFilter());
		List<File> historyFiles = new ArrayList<File>();
		for(File file:backupFiles){
			if(file.getName().endsWith(BACKUP_HISTORY)){
				historyFiles.add(file);
			}
		}
		return historyFiles;
	}
	
	/**
	 * 判断文件是否为备份文件
	 * @param file
	 * @return
	 */
	public boolean isBackupFile(File file) {
		
		String fileName = file.getName().toLowerCase();
		String projectFileName = projectName.toLowerCase();
		
		String filePath = new File(projectPath,projectName).getPath();
		String md5Str = MD5Util.getMD5(filePath);
			
		// Both names are lowercased, and the name must start with projectName, a dot and the MD5
		// of the project's full path, which keeps other projects' backups in a shared folder out
		// of the results.
		boolean startsWith = fileName.startsWith(projectFileName+"."+md5Str);
		if(!startsWith){
			return false;
		}else{
			// The remainder, with a trailing .history removed, must pass NumberUtil.isDouble; for
			// a backup that remainder is the dot and timestamp.
			String suffix = fileName.substring((projectFileName+"."+md5Str).length()).replaceAll("\\."+BACKUP_HISTORY+"$", "");
			return NumberUtil.isDouble(suffix);
		}

	}
	/**
	 * 备份文件过滤器
	 *
	 */
	private class BackupFileFilter implements FileFilter{

		@Override
		public boolean accept(File file) {
			
			// Delegates to isBackupFile, so every listing through this filter is limited to this
			// manager's project.
			return isBackupFile(file);
		}
		
	}

	
}
