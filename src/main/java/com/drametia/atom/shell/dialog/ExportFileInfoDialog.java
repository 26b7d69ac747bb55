/*
 * Shows the exported file's path in a read-only text field, with buttons to open its folder,
 * optionally to open the file, and OK. The two open buttons launch the system program and leave
 * the dialog open; only other buttons reach the default handling.
 */
package com.drametia.atom.shell.dialog;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Tells where an exported file was written and offers to open its folder (and, when asked, the file). */
public class ExportFileInfoDialog extends Dialog {

	/**
	 * Ids above CLIENT_ID keep these buttons apart from the standard dialog ids.
	 */
	private static final int OPEN_FOLDER_ID = IDialogConstants.CLIENT_ID + 1;

	private static final int OPEN_FILE_ID = IDialogConstants.CLIENT_ID + 2;

	private String fileName;

	private boolean canOpenFile;

	public ExportFileInfoDialog(Shell parentShell, String fileName, boolean canOpenFile) {
		super(parentShell);
		this.fileName = fileName;
		this.canOpenFile = canOpenFile;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("导出成功");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));
		new Label(container, SWT.NONE).setText("文件已导出到：");
		Text text = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 420;
		text.setLayoutData(data);
		// A null file name shows an empty field.
		text.setText(fileName == null ? "" : fileName);
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OPEN_FOLDER_ID, "打开所在目录", false);
		if (canOpenFile) {
			createButton(parent, OPEN_FILE_ID, "打开文件", false);
		}
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == OPEN_FOLDER_ID && fileName != null) {
			// The path is made absolute first, so a bare relative name still has a parent folder
			// to open.
			Program.launch(new File(fileName).getAbsoluteFile().getParent());
			// Returning here skips the default handling, so the dialog stays open.
			return;
		}
		if (buttonId == OPEN_FILE_ID && fileName != null) {
			Program.launch(fileName);
			return;
		}
		// OK reaches the default handling, which closes the dialog.
		super.buttonPressed(buttonId);
	}
}
