/*
 * Picks a shell to parent dialogs, trying the active shell, then the workbench window's shell,
 * then the display's open shells. The maximise helpers prefer the workbench shell and fall back to
 * that search.
 */
package com.drametia.basic.ui.util;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/** Finds the shell dialogs should open on, and raises or maximises the application window. */
public class ShellUtils {

	/** The active shell, else the workbench window's shell, else any open shell of the display. */
	public static Shell getActiveShell() {
		// Off the UI thread getCurrent is null, so the default display is used.
		Display display = Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
		}
		Shell shell = display.getActiveShell();
		if (shell != null && !shell.isDisposed()) {
			return shell;
		}
		Shell appShell = getAppShell();
		if (appShell != null) {
			return appShell;
		}
		Shell[] shells = display.getShells();
		// Scans from the end and returns the last visible, undisposed shell.
		for (int i = shells.length - 1; i >= 0; i--) {
			if (!shells[i].isDisposed() && shells[i].isVisible()) {
				return shells[i];
			}
		}
		// If no shell is visible, the first one is returned as it is; the result is null only when
		// the display has no shells.
		return shells.length > 0 ? shells[0] : null;
	}

	/** The shell of the workbench window, or null when the workbench is not running. */
	public static Shell getAppShell() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
			// With no active window, the first workbench window is taken.
			window = windows.length > 0 ? windows[0] : null;
		}
		if (window == null || window.getShell() == null || window.getShell().isDisposed()) {
			return null;
		}
		return window.getShell();
	}

	/** Restores, maximises and brings the application window to the front. */
	public static void activeNMaxAppShell() {
		Shell shell = getAppShell();
		if (shell == null) {
			shell = getActiveShell();
		}
		if (shell == null) {
			return;
		}
		// Un-minimises before maximising, then forces and sets activation so the window comes to
		// the front.
		shell.setMinimized(false);
		shell.setMaximized(true);
		shell.forceActive();
		shell.setActive();
	}

	/** Maximises or restores the application window. */
	public static void setMaximized(boolean maximized) {
		Shell shell = getAppShell();
		if (shell == null) {
			shell = getActiveShell();
		}
		if (shell != null) {
			shell.setMaximized(maximized);
		}
	}
}
