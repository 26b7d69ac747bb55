/*
 * Callback receiving a project together with the ProjectEvent that happened to it.
 */
package com.drametia.mole.project.projectmanager;

import com.drametia.atom.cost.business.project.Project;

public interface IPrjEventListener {

	/**
	 * 触发事件
	 * @param prj 工程
	 * @param eventType 事件类型 
	 */
	public void trigger(Project prj, ProjectEvent eventType); 
}
