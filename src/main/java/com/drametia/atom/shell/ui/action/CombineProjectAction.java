/*
 * Opens the project-summing dialog over the active shell.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.molemanager.sumprojects.SumProjectsDialog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/** 汇总工程: opens the dialog that combines chosen project files into one summed project. */
public class CombineProjectAction implements IWorkbenchWindowActionDelegate {

	public static final String ID = "com.drametia.atom.shell.combineProjectAction";

	public void run(IAction action) {
		// The action keeps no result; anything done with the dialog's outcome happens inside it.
		new SumProjectsDialog(ShellUtils.getActiveShell()).open();
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void init(IWorkbenchWindow window) {
	}

	public void dispose() {
	}
}
