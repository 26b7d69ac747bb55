/*
 * Declares save, template, close and load operations on a ProjectHelper; the bulk forms take a
 * list, with saveAll returning one boolean and closeAll returning a list of helpers.
 */
package com.drametia.mole.project.inf;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.projectmanager.ProjectHelper;

import java.util.List;

/**
 * 工程操作的接口 
 * 关闭：通过输入参数-ph（工程）
 * 
 *
 */
public interface IProjectOperation {

	boolean save(ProjectHelper ph);
	
	boolean saveNewProjectFromTemp(ProjectHelper ph);
	
	boolean saveAsTemplate(ProjectHelper ph, String templatePath);
	
	boolean saveAll(List<ProjectHelper> phs);

	boolean close(ProjectHelper ph);
	
	List<ProjectHelper> closeAll(List<ProjectHelper> phs);

	Project load(ProjectHelper ph);
}
