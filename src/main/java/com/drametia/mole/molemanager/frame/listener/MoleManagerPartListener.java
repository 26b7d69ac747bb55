/*
 * Watches workbench part activation, and while the active perspective has the mole manager id it
 * disables a fixed set of shell actions and hides three action sets. One instance is created
 * lazily and registered on the first page passed to addProjectViewListenr. Later calls return
 * without registering anything, even for a different page. Only partActivated does work; the other
 * callbacks are empty.
 */
package com.drametia.mole.molemanager.frame.listener;

import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.basic.ui.workbench.PerspectiveInternalUtil;

import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.internal.Perspective;
import org.eclipse.ui.internal.WorkbenchPage;

public class MoleManagerPartListener implements IPartListener2{


	/**
	 * Holds the one registered listener; once it is non-null, every further registration is
	 * skipped.
	 */
	private static MoleManagerPartListener instance = null;

	public static void addProjectViewListenr(WorkbenchPage page){
		if(instance != null){
			return;
		}
		instance = new MoleManagerPartListener();
		page.addPartListener(instance);
	}

	private MoleManagerPartListener(){
		
	}

	/**
	 * Compares the active perspective's descriptor id with a fixed string and returns false when
	 * there is no active perspective.
	 */
	public boolean isMoleManagerPerspective(){
		Perspective per = PerspectiveInternalUtil.getActivePerspective();
		if(per == null){
			return false;
		}
		return "com.drametia.mole.molemanager.MoleManagerPersperctive".equals(per.getDesc().getId()); 
	}

	@Override
	public void partActivated(IWorkbenchPartReference partRef){
		// Outside that perspective, activation leaves actions and menus as they were.
		if(!isMoleManagerPerspective()){
			return;
		}
		//项目主界面不允许与主程序共同操作
		setOwnerActionEnable(false);
		
		//隐藏服j&v模式的菜单
		ActionInternalUtil.hideActionSet(new String[]{
				"com.drametia.atom.shell.projectb.bidlistSet",
				"com.drametia.atom.shell.projecta.invitelistSet",
				"com.drametia.atom.shell.projectc.auditSet"
				});
		
	}

	@Override
	public void partBroughtToTop(IWorkbenchPartReference partRef){

	}

	@Override
	public void partClosed(IWorkbenchPartReference partRef){

	}

	@Override
	public void partDeactivated(IWorkbenchPartReference partRef){

	}
	
	/**
	 * Applies the same flag to every listed action id. The only call passes false, and nothing in
	 * this class enables them again.
	 */
	private void setOwnerActionEnable(boolean enable){
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.closeAction",enable);
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.closetoolbarAction",enable);
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.savetoolbarAction",enable);
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.saveAction",enable);
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.saveas",enable);
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.combineProjectAction",enable);
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.ui.action.ExportRecordFeatureAction",enable);
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.ui.action.SettingAccessAction",enable);
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.setpwdcommand",enable);
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.saveAsTempAction",enable);
	}

	@Override
	public void partHidden(IWorkbenchPartReference partRef){
		
	}

	@Override
	public void partInputChanged(IWorkbenchPartReference partRef){
		
	}

	@Override
	public void partOpened(IWorkbenchPartReference partRef){
		
	}

	@Override
	public void partVisible(IWorkbenchPartReference partRef){
		
	}
}
