/*
 * Contract for project upgrade steps: check whether a saved version needs updating, then update
 * the project.
 */
package com.drametia.mole.project.version.inf;

import com.drametia.atom.cost.business.project.Project;

/**
 * 工程升级处理类
 * 主要用于升级项目的相关信息
 *
 */
public interface IProjectUpdater {
	
	public boolean needsUpdate(Project project,String version);
	
	public void updateProject(Project project,boolean withProcess);

}
