/*
 * Builds four toolbar actions for one print list, and each action hands its run to the
 * PrintListComposite. The composite creates this group in its constructor and calls fillToolBar
 * with its own toolbar manager. Save and save-as both call saveScheme and differ only in its flag.
 */
package com.drametia.atom.shell.report.jasper.action;

import com.drametia.atom.shell.report.jasper.PrintListComposite;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;

/** The actions of a print list: add a report, remove one, save the list as the scheme, save it as a new scheme. */
public class PrintListActionGrp {

	private IAction addAction;

	private IAction removeAction;

	private IAction saveAction;

	private IAction saveasAction;

	public PrintListActionGrp(final PrintListComposite listComposite) {
		addAction = new Action("添加") {
			@Override
			public void run() {
				listComposite.addReports();
			}
		};
		removeAction = new Action("删除") {
			@Override
			public void run() {
				listComposite.removeSelected();
			}
		};
		saveAction = new Action("保存方案") {
			@Override
			public void run() {
				// false makes saveScheme try the current scheme file before asking for one.
				listComposite.saveScheme(false);
			}
		};
		saveasAction = new Action("另存方案") {
			@Override
			public void run() {
				// true makes saveScheme always ask for a file.
				listComposite.saveScheme(true);
			}
		};
	}

	/**
	 * Buttons appear in the order they are added; update(true) creates their items on the toolbar
	 * control.
	 */
	public void fillToolBar(ToolBarManager manager) {
		manager.add(addAction);
		manager.add(removeAction);
		manager.add(saveAction);
		manager.add(saveasAction);
		manager.update(true);
	}

	public IAction getAddAction() {
		return addAction;
	}

	public IAction getRemoveAction() {
		return removeAction;
	}

	public IAction getSaveAction() {
		return saveAction;
	}

	public IAction getSaveasAction() {
		return saveasAction;
	}
}
