/*
 * Gives the other helpers of this package the workbench window and page as the internal
 * WorkbenchWindow and WorkbenchPage types, and loads images packaged next to a class. The page
 * lookup builds on the window lookup, so both return null when the workbench is not running.
 */
package com.drametia.basic.ui.workbench;

import java.io.InputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.WorkbenchWindow;

/** Access to the running workbench's window and page (internal classes) and to bundled background images. */
public class WorkbenchIntenalUtil {

	private static final String[] IMAGE_EXTENSIONS = { ".png", ".bmp", ".jpg", ".gif" };

	/** The active workbench window, else the first one; null when the workbench is not running. */
	public static WorkbenchWindow getActiveWorkbenchWindow() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// When no window is active, the first open window is used; with none open the result is
		// null.
		if (window == null) {
			IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
			window = windows.length > 0 ? windows[0] : null;
		}
		// A window of another implementation type gives null rather than a failed cast.
		return window instanceof WorkbenchWindow ? (WorkbenchWindow) window : null;
	}

	public static WorkbenchPage getActiveWorkbenchPage() {
		WorkbenchWindow window = getActiveWorkbenchWindow();
		if (window == null) {
			return null;
		}
		IWorkbenchPage page = window.getActivePage();
		// A page that is not the internal WorkbenchPage type gives null, just like a window
		// without an active page.
		return page instanceof WorkbenchPage ? (WorkbenchPage) page : null;
	}

	/**
	 * The image named name (png, bmp, jpg or gif) from the icons folder or the root of the bundle of the
	 * class; null when there is none.
	 */
	public static Image getBackgroudImage(Class<?> cls, String name) {
		// The folder loop is outer, so /icons/ wins over the root for any extension. With /bg.png
		// and /icons/bg.gif both present, name bg loads /icons/bg.gif.
		for (String folder : new String[] { "/icons/", "/" }) {
			for (String ext : IMAGE_EXTENSIONS) {
				InputStream is = cls.getResourceAsStream(folder + name + ext);
				if (is == null) {
					continue;
				}
				try {
					// The first stream found is decoded and returned, and the caller owns the
					// Image and must dispose it. If decoding fails, the exception propagates after
					// the stream is closed, and no other candidate is tried.
					return new Image(Display.getDefault(), is);
				} finally {
					try {
						is.close();
					} catch (java.io.IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}
}
