/*
 * A JFace progress monitor dialog whose window title is the one passed to the constructor; a null
 * title keeps the base class's title.
 */
package com.drametia.basic.ui.progress;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;

public class ProgressDialog extends ProgressMonitorDialog {
	private String title;

	public ProgressDialog(Shell parent, String title) {
		super(parent);
		this.title = title;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}
}
