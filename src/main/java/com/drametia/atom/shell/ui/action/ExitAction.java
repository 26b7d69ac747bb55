/*
 * Closes the workbench of the window the delegate was initialised with.
 */
package com.drametia.atom.shell.ui.action;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/** The shell's File > 退出 entry: closes the workbench (the advisor's preShutdown may veto). */
public class ExitAction implements IWorkbenchWindowActionDelegate {

	private IWorkbenchWindow window;

	public void init(IWorkbenchWindow window) {
		// run relies on this; a run before init would dereference a null window.
		this.window = window;
	}

	public void run(IAction action) {
		window.getWorkbench().close();
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void dispose() {
	}
}
