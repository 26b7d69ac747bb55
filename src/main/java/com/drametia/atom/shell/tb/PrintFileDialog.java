/*
 * Shows the reports of a project in a resizable dialog that opens maximised and offers only a
 * Close button. The report composite is built in createDialogArea for the project given at
 * construction.
 */
package com.drametia.atom.shell.tb;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.report.jasper.ReportComposite;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/** Prints the reports of a project read from a tender or bid file, in a maximised dialog. */
public class PrintFileDialog extends Dialog {

	private Project project;

	private String title;

	private ReportComposite reportComposite;

	public PrintFileDialog(Shell parentShell, Project project, String title) {
		super(parentShell);
		this.project = project;
		this.title = title;
		// The style is set here, before the shell exists, so the dialog can be resized, maximised
		// and closed, and it blocks the application while open.
		setShellStyle(SWT.RESIZE | SWT.MAX | SWT.CLOSE | SWT.APPLICATION_MODAL);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title == null ? "打印" : title);
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// The shell is maximised after super has sized it, so the default bounds are replaced.
		getShell().setMaximized(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new FillLayout());
		// Stays null until the dialog area is created, and so does getReportComposite.
		reportComposite = new ReportComposite(container, SWT.NONE, project);
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Close is the only button and the default one; there is no OK or Cancel.
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.CLOSE_ID) {
			close();
			return;
		}
		super.buttonPressed(buttonId);
	}

	public ReportComposite getReportComposite() {
		return reportComposite;
	}
}
