/*
 * The AUTHEN_ID project setting holds the ID. needRegistAuthenID says whether it is still blank,
 * and registAuthenID asks IPrivilegeService for one by the project's UUID and stores it.
 */
package com.drametia.atom.cost.extend.AccessControl;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.Project;

/** The authentication ID (认证号) the sign-in service gives a project the first time it is opened. */
public class ProjectAccountHandler {

	public static final String AUTHEN_ID_PARAM = "AUTHEN_ID";

	public static boolean needRegistAuthenID(Project project) {
		if (project == null) {
			return false;
		}
		// A setting of only spaces counts as missing.
		String authenID = project.getProjectParam().getStringParam(AUTHEN_ID_PARAM);
		return authenID == null || authenID.trim().length() == 0;
	}

	public static boolean registAuthenID(Project project) {
		IPrivilegeService service = ServiceFactory.createService(IPrivilegeService.class);
		if (service == null || project.getPrjUUID() == null) {
			return false;
		}
		String authenID = service.registAuthenID(project.getPrjUUID());
		// A blank answer stores nothing and returns false, as does a missing service or UUID;
		// project must be non-null.
		if (authenID == null || authenID.trim().length() == 0) {
			return false;
		}
		project.getProjectParam().setStringParam(AUTHEN_ID_PARAM, authenID);
		return true;
	}
}
