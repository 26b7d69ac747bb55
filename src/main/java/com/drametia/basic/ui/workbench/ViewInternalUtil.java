/*
 * Every method looks up the active page through WorkbenchIntenalUtil and returns null when there
 * is none. Showing opens a view or brings it forward, while finding never creates one.
 */
package com.drametia.basic.ui.workbench;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/** Shows and finds views of the active workbench page. */
public class ViewInternalUtil {

	/**
	 * A null secondary id asks for the view's primary instance.
	 */
	public static IViewPart showView(String viewId) {
		return showView(viewId, null);
	}

	/** Shows (and activates) the view with the secondary id; null when it cannot be shown. */
	public static IViewPart showView(String viewId, String secondaryId) {
		IWorkbenchPage page = WorkbenchIntenalUtil.getActiveWorkbenchPage();
		if (page == null) {
			return null;
		}
		try {
			return page.showView(viewId, secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
		} catch (PartInitException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The open view with the ids, or null. */
	public static IViewPart getViewPart(String viewId, String secondaryId) {
		IWorkbenchPage page = WorkbenchIntenalUtil.getActiveWorkbenchPage();
		if (page == null) {
			return null;
		}
		IViewReference reference = page.findViewReference(viewId, secondaryId);
		// getView(false) does not restore a view that has a reference but no created part, so such
		// a view also gives null.
		return reference == null ? null : reference.getView(false);
	}
}
