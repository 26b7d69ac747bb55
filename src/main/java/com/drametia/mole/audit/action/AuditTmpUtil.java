/*
 * Resolves where audit report templates live and picks which one to use. A project's own template
 * sits in an Audit folder under its work attachment folder. The system template is a fixed .doc
 * file in a folder under the area workbench path. getAuditReportFile prefers the project template,
 * falls back to the system one, and tells the user when neither exists.
 */
package com.drametia.mole.audit.action;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;

import java.io.File;
import java.util.List;

/**
 * 类说明:模板相关操作
 */
public class AuditTmpUtil {

	/**
	 * 获取审核报告模板文件夹
	 * */
	public static File getAuditReportFolder(ProjectHelper helper) {
		File workAttachFolder = helper.getWorkAttachFolder();
		return new File(workAttachFolder,"Audit");
	}


	/**
	 * 获取审核文件
	 * */
	public static File getProjectAuditReportFile(ProjectHelper projectHelper) {
		// Returns the first entry of the folder listing whose name ends in .doc or .docx, ignoring
		// case, or null when there is none. Other files in the folder are skipped.
		File auditReportFolder = getAuditReportFolder(projectHelper);
		List<File> files = FileUtil.getFiles(auditReportFolder.getPath(), "", false);
		if (CollectionUtil.isEmpty(files)) {
			return null;
		} else {
			for (File file : files) {
				String fileName = file.getName().toLowerCase();
				if (fileName.endsWith(".doc") || fileName.endsWith(".docx")) {
					return file;
				}
			}
		}

		return null;
	}
	
	
	/**
	 * 获取审核报告模板文件，优先取工程中的文件
	 */
	public static File getAuditReportFile(ProjectHelper projectHelper){
		if (projectHelper == null) {
			return null;
		}

		// 获取当前工程的审核文件，如果工程的审核文件不存在，则获取系统模板的文件
		File auditTmpFile = getProjectAuditReportFile(projectHelper);
		if (auditTmpFile == null || !FileUtil.fileExist(auditTmpFile)) {
			auditTmpFile = getSystemAuditTmpFile();
		}

		// The system file is checked here when the project has no template, so the message shows
		// only when both templates are missing.
		if (!FileUtil.fileExist(auditTmpFile)) {
			DialogAssistant.openInfomation("审核报告模板未导入，请导入审核报告模板。");
			return null;
		}
		return auditTmpFile;
	}

	/**
	 * 获取系统审核报告模板文件
	 * */
	public static File getSystemAuditTmpFile() {
		File file = getSysAuditFolder();
		file = new File(file, "报告模板.doc");
		return file;
	}

	/**
	 * 系统当前挂靠目录
	 * */
	public static File getSysAuditFolder() {
		String workBenchPath = SystemPathInfo.getAreaWorkBenchPath();
		return new File(workBenchPath, "审核数据");
	}

	/**
	 * 获取系统工程审核模板文件列表
	 * */
	public static List<File> getSystemAuditTmpFiles() {
		File file = getSysAuditFolder();
		return FileUtil.getFiles(file.getPath(), ".doc", false);
	}
	
	public static String getAuditTmpName(){
		return "AuditTemp";
	}
}
