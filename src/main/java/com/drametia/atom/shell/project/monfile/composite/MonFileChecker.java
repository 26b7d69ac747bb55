/*
 * Allows a price file only when the name is non-empty, the file exists in the month file folder
 * and the privilege service reports it usable.
 */
package com.drametia.atom.shell.project.monfile.composite;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.systemparam.SystemPathInfo;

import java.io.File;

/** Whether an information price file may be used: it is on disk and the launcher's licence grants it. */
public class MonFileChecker {

	public static boolean canAdd(String monFileName) {
		if (monFileName == null || monFileName.length() == 0) {
			return false;
		}
		// The disk check runs first, so a missing file never needs the service.
		if (!new File(SystemPathInfo.getMonthFilePath(), monFileName).exists()) {
			return false;
		}
		IPrivilegeService service = ServiceFactory.createService(IPrivilegeService.class);
		// With no service the answer is false; otherwise canUseStatus decides.
		return service != null && service.canUseStatus(monFileName, false);
	}
}
