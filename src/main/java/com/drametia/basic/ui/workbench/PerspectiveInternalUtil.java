/*
 * Both methods start from the active WorkbenchPage that WorkbenchIntenalUtil finds, and they
 * return early when no page exists, with null where a value is due.
 */
package com.drametia.basic.ui.workbench;

import java.lang.reflect.Method;

import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Perspective;
import org.eclipse.ui.internal.WorkbenchPage;

/** The active perspective of the workbench page, and switching perspectives. */
public class PerspectiveInternalUtil {

	/** The active perspective of the active page, or null. */
	public static Perspective getActivePerspective() {
		WorkbenchPage page = WorkbenchIntenalUtil.getActiveWorkbenchPage();
		if (page == null) {
			return null;
		}
		try {
			// The page's getActivePerspective is reached by reflection and made accessible. Any
			// failure, such as the method not being found, is printed and gives null.
			Method method = WorkbenchPage.class.getDeclaredMethod("getActivePerspective");
			method.setAccessible(true);
			return (Perspective) method.invoke(page);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Switches the active page to the perspective with the id. */
	public static void showPerspecive(String perspectiveId) {
		WorkbenchPage page = WorkbenchIntenalUtil.getActiveWorkbenchPage();
		if (page == null) {
			return;
		}
		// An id with no registered perspective yields no descriptor, and the page is left
		// unchanged.
		IPerspectiveDescriptor descriptor = PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(perspectiveId);
		if (descriptor != null) {
			page.setPerspective(descriptor);
		}
	}
}
