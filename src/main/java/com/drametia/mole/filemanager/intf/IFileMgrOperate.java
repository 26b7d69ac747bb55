/*
 * Declares file-manager operations on a ProjectDataModel: opening it with a new-tab flag, a
 * temporary open returning a model, copying under a new parent id, and showing a detail view.
 */
package com.drametia.mole.filemanager.intf;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.project.projectmanager.ProjectHelper;

public interface IFileMgrOperate {
	public boolean openProject(ProjectDataModel dataInfoModel,boolean newtab);
	
	public ProjectDataModel openTemp(ProjectDataModel dataInfoModel);
	
	public ProjectDataModel copyProject(ProjectDataModel dataInfoModel,long newParentId) throws RemoteBusinessException;

	public void showProjectDetailView(ProjectHelper openHelper);
	
}
