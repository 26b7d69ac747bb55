/*
 * Opens a single document file with the operating system through IOSSupportService and does
 * nothing if the file is missing; dispose drops the reference, so later runs do nothing.
 */
package com.drametia.mole.molemanager.ui.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IOSSupportService;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

/**
 * 
 * ============================================================
 * 名       称：  OpenRuleDocAction
 * 功       能：打开规则文档
 * ============================================================
 */
public class OpenRuleDocAction extends Action implements ActionFactory.IWorkbenchAction {
	
	private File doc;

	public OpenRuleDocAction(File doc){
		this.doc = doc;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.actions.ActionFactory.IWorkbenchAction#dispose()
	 */
	@Override
	public void dispose() {
		
		this.doc = null;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		// Null, missing and directory paths are all skipped here.
		if(!fileExist(doc)){
			return;
		}
		IOSSupportService service = ServiceFactory.createService(IOSSupportService.class);
        // Which program opens the file is left to the service.
        service.openFile(doc.getPath());
	}
	
	public static boolean fileExist(File file)
	{
		if((file == null) || !file.exists() || !file.isFile())
		{
			return false;
		}
		else
		{
			return true;
		}
	}
}
