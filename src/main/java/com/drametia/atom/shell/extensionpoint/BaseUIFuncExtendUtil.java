/*
 * Runs the shell's UI set-up once per process; later calls return at once.
 */
package com.drametia.atom.shell.extensionpoint;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.shell.frame.service.IProjectEditorService;
import com.drametia.atom.shell.frame.service.ProjectEditorService;
import com.drametia.atom.shell.project.intf.ProjectExtendUtil;

/**
 * Sets up the shell's base UI functions before the first view is built: the service naming the
 * project view (unless a module registered its own) and the modules' action sets.
 */
public class BaseUIFuncExtendUtil {

	private static boolean initialized;

	public static synchronized void iniExtendActionModel() {
		if (initialized) {
			return;
		}
		// The flag is set before the work, so a call that throws is not retried.
		initialized = true;
		ServiceFactory.registerService(IProjectEditorService.class, new ProjectEditorService(), -1);
		ProjectExtendUtil.getExtendIntfs();
	}
}
