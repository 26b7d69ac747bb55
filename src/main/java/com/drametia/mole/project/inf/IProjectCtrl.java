/*
 * Declares control of one project file: loading it with optional password validation, saving it in
 * several forms, closing it, and running an auto-save timer. A progress tool and an owning
 * ProjectHelper are bound through setters. Load and save methods may throw IOException or
 * BusinessException.
 */
package com.drametia.mole.project.inf;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.support.progress.IProgressTool;

import java.io.File;
import java.io.IOException;

public interface IProjectCtrl {

	/**
	 * 加载工程文件
	 * @param isValidate 是否验证密码
	 * @return
	 * @throws IOException
	 */
	Project loadProject(boolean isValidate) throws IOException, BusinessException;
	
	/**
	 * 保存工程文件
	 * @param project
	 * @return
	 * @throws IOException
	 */
	boolean saveProject(Project project)throws IOException, BusinessException;
	
	
	boolean saveProject(Project project, boolean clearPwd) throws IOException, BusinessException;
	
	
	boolean saveProjectfromTemplate(Project project)throws IOException, BusinessException;

	
	boolean saveAsTemplate(Project project, String templateName)
			throws IOException, BusinessException;
	

	
	/**
	 * Declares only IOException, unlike the load and save methods, which also declare
	 * BusinessException.
	 */
	boolean exportProjectWithMon(File monFile) throws IOException;
	


	/**
	 * 关闭工程文件
	 */
	void close();
	
	/**
	 * 绑定进度接口实现类
	 * @param progressTool
	 */
	void setProgressTool(IProgressTool progressTool);


	boolean fileIsOpen();


	void notifyServer();


	void startAutoSaveTimer(Project project);


	void stopAutoSaveTimer();
	
	/**
	 * 设置工程持有者
	 * 
	 * @param owner
	 */
	void setOwner(ProjectHelper owner);
	
	void forceCloseTimer();
	
}
