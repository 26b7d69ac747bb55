/*
 * Runs once after the workbench starts and takes away the right-click menu of the perspective bar.
 * On the UI thread it uses reflection to read the active window's perspectiveSwitcher field, then
 * that switcher's perspectiveBar field, and removes every MenuDetect listener from the bar's
 * control. If a field is absent or cannot be read, the exception is swallowed and the later steps
 * are skipped.
 */
package com.drametia.mole.molemanager.ui.startup;

import java.lang.reflect.Field;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.PerspectiveBarManager;
import org.eclipse.ui.internal.PerspectiveSwitcher;
import org.eclipse.ui.internal.WorkbenchWindow;

public class MoleStartup implements IStartup {
	public void earlyStartup() {
		// earlyStartup is not called on the UI thread, so widget access is run synchronously on
		// the display thread.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				// With no active window this is null and nothing is changed.
				IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				Field field = null;
				try {
					field = WorkbenchWindow.class.getDeclaredField("perspectiveSwitcher");
				} catch (SecurityException e) {

				} catch (NoSuchFieldException e) {

				}				
				if (workbenchWindow != null && field != null) {
					// Lets the field be read even when its declared access would block it.
					field.setAccessible(true);
					PerspectiveSwitcher switcher = null;
					try {
						switcher = (PerspectiveSwitcher) field.get(workbenchWindow);
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					}

					if (switcher != null) {
						Field barField = null;
						try {
							barField = PerspectiveSwitcher.class.getDeclaredField("perspectiveBar");
						} catch (SecurityException e) {

						} catch (NoSuchFieldException e) {

						}
						if (barField != null) {
							barField.setAccessible(true);
							try {
								PerspectiveBarManager perspectiveBar = (PerspectiveBarManager) barField.get(switcher);
								Control control = perspectiveBar.getControl();
								if (control != null) {
									// 去掉透视图栏的右键菜单
									Listener[] listeners = control.getListeners(SWT.MenuDetect);
									if (listeners != null) {
										// Removes all MenuDetect listeners on the control, not
										// just the one that builds the perspective menu.
										for (Listener listener : listeners) {
											control.removeListener(SWT.MenuDetect, listener);
										}
									}
								}
							} catch (IllegalArgumentException e) {
							} catch (IllegalAccessException e) {
							}
						}
					}
				}
			}
		});
	}
}
