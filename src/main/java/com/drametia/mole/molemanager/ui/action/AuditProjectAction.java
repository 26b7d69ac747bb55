/*
 * Opens a project in audit mode, after a privilege check, by wrapping an open-file step in an
 * AuditOpenListener together with an AuditProjectExtendIntf. The workbench entry point
 * run(IAction) checks the privilege and reuses the registered open-file plugin action. run() skips
 * the check and instead calls the open delegate passed to the constructor. Both paths trigger the
 * listener at once with an empty Event rather than waiting for a real UI event.
 */
package com.drametia.mole.molemanager.ui.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.mole.molemanager.ui.action.audit.AuditOpenListener;
import com.drametia.mole.molemanager.ui.action.audit.AuditProjectExtendIntf;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.internal.WWinPluginAction;

/**
 *
 * 核对文件
 *
 */
public class AuditProjectAction implements IWorkbenchWindowActionDelegate {
	/**
	 * 打开工程
	 */
	private IWorkbenchWindowActionDelegate openAction;
	
	public AuditProjectAction() {
	}
	
	public AuditProjectAction(IWorkbenchWindowActionDelegate openAction) {
		this.openAction = openAction;
	}
	
	@Override
	public void run(IAction action) {
		// The privilege check uses a named status; without it the user gets an info message and
		// nothing opens.
		IPrivilegeService privilegeService = (IPrivilegeService)ServiceFactory.createService(IPrivilegeService.class);
		if(!privilegeService.canUseStatus("厦门审核版", false)) {
			DialogAssistant.openInfomation("无操作权限，请检查!");
			return ;
		}
		
		 // If the open-file plugin action is not registered in this workbench, the command
		 // silently does nothing.
		 final WWinPluginAction pluginAction = ActionInternalUtil.getAction("com.drametia.mole.molemanager.openfile");
		 if (pluginAction == null) {
	            return;
	     }
		 Listener fileListener = new Listener() {
			 public void handleEvent(Event event) {
	                pluginAction.run();
	            }
	        };
	        AuditOpenListener listener = new AuditOpenListener(new Listener[] { fileListener },new AuditProjectExtendIntf());
	        // Fires the composed listener immediately; the blank Event only serves as a trigger.
	        listener.handleEvent(new Event());
	}
	
	/**
	 * Needs the constructor that takes openAction; with the no-argument constructor this returns
	 * at once. It does not perform the privilege check.
	 */
	public void run() {
		if(openAction == null) {
			return;
		}
		Listener fileListener = new Listener() {
			 public void handleEvent(Event event) {
				 openAction.run(null);
	            }
	        };
	        AuditOpenListener listener = new AuditOpenListener(new Listener[] { fileListener },new AuditProjectExtendIntf());
	        listener.handleEvent(new Event());
	}

	public static final String ID = "com.drametia.mole.auditmodel.AuditProject";
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

}
