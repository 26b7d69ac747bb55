/*
 * Reports a project's file path and code to the privilege service.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.transfer.project.model.ProjectDataModel;

/** Keeps the launcher's file list in step with the projects this program creates and opens. */
public class WorkbenchMutualUtil {

	public static void refreshFile(ProjectDataModel pdm, int applicationType) {
		// No model or no path does nothing, nor does a missing service; a null code is sent as
		// empty text.
		if (pdm == null || pdm.getPath() == null) {
			return;
		}
		IPrivilegeService service = ServiceFactory.createService(IPrivilegeService.class);
		if (service == null) {
			return;
		}
		service.refreshFile(applicationType, pdm.getPath(), 1, pdm.getCode() == null ? "" : pdm.getCode());
	}
}
