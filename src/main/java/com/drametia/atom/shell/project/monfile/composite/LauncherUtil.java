/*
 * Asks the privilege service to show a launcher function by name, and tells the user instead when
 * there is no service or it is offline.
 */
package com.drametia.atom.shell.project.monfile.composite;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.basic.ui.util.DialogAssistant;

import org.eclipse.swt.widgets.Shell;

/** Opens a function of the launcher (price file download, account ...) by its name. */
public class LauncherUtil {

	public static void showLauncherFunc(Shell shell, String funcName) {
		IPrivilegeService service = ServiceFactory.createService(IPrivilegeService.class);
		// Both a missing service and an offline one stop here, before showUI is reached.
		if (service == null || service.isOffLine()) {
			DialogAssistant.openInfomation("未连接到工作台，无法打开该功能。");
			return;
		}
		service.showUI(funcName);
	}
}
