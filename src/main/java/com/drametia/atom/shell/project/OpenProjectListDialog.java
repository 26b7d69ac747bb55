/*
 * Lists every project helper held by ProjectHelperManager in a checkbox table. Modified projects
 * get a leading asterisk, and those that are modified and writable start checked. OK saves each
 * checked project in turn; a false result or a RemoteBusinessException counts as a failure. Failed
 * names appear together in one error box and the dialog stays open. Saves that succeeded are kept,
 * and pressing OK again saves every checked project again.
 */
package com.drametia.atom.shell.project;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/** Before the program exits: the open projects, the modified ones checked, and saving the checked ones. */
public class OpenProjectListDialog extends Dialog {

	private CheckboxTableViewer viewer;

	public OpenProjectListDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("保存工程");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));
		new Label(container, SWT.NONE).setText("以下工程已打开，请选择退出前要保存的工程：");
		viewer = CheckboxTableViewer.newCheckList(container, SWT.BORDER | SWT.FULL_SELECTION);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 200;
		data.widthHint = 400;
		viewer.getTable().setLayoutData(data);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				ProjectHelper helper = (ProjectHelper) element;
				String name = helper.getProject() == null ? "" : helper.getProject().getName();
				// Example: a modified project named Bridge shows as "*Bridge"; a helper with no
				// project shows an empty name.
				return isChanged(helper) ? "*" + name : name;
			}
		});
		List<ProjectHelper> helpers = ProjectHelperManager.getInstance().getProjectHelpers();
		viewer.setInput(helpers);
		for (ProjectHelper helper : helpers) {
			// Read-only projects start unchecked even when modified, but the user can still check
			// them.
			viewer.setChecked(helper, isChanged(helper) && !helper.isReadOnly());
		}
		return container;
	}

	private static boolean isChanged(ProjectHelper helper) {
		// A helper whose getProjectNoCreate returns null counts as unchanged.
		return helper.getProjectNoCreate() != null && helper.getProjectNoCreate().isDirty();
	}

	@Override
	protected void okPressed() {
		StringBuilder failed = new StringBuilder();
		// getCheckedElements reflects the user's final checks, not the initial ones.
		for (Object checked : viewer.getCheckedElements()) {
			ProjectHelper helper = (ProjectHelper) checked;
			boolean saved;
			try {
				saved = ProjectHelperManager.getInstance().saveProject(helper);
			} catch (RemoteBusinessException e) {
				saved = false;
			}
			if (!saved) {
				failed.append(helper.getProject().getName()).append('\n');
			}
		}
		if (failed.length() > 0) {
			MessageDialog.openError(getShell(), "保存工程", "以下工程保存失败：\n" + failed);
			return;
		}
		super.okPressed();
	}
}
