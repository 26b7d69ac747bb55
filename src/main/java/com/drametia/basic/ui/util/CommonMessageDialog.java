/*
 * A JFace message box of the given kind with one default button, plus a replacement button bar
 * that subclasses can return from their own bar creation; that bar is a full-width grid whose
 * buttons come from createCustomButtonForButtonBar.
 */
package com.drametia.basic.ui.util;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/** Message dialog of the program; subclasses may swap its button bar for the custom one (OK and Cancel on the right). */
public class CommonMessageDialog extends MessageDialog {
	public CommonMessageDialog(Shell parentShell, String title, int kind, String message) {
		// Index 0 makes the only label the default button, and with no title image given the kind
		// alone picks the icon.
		super(parentShell, title, null, message, kind, 0, new String[] { "确定" });
	}

	/** A button bar whose right part holds the buttons made by createCustomButtonForButtonBar. */
	protected Control createCustomButtonBar(Composite parent) {
		Composite buttonBar = new Composite(parent, SWT.NONE);
		// Starts at zero columns because JFace createButton adds a column to the parent's
		// GridLayout for each button, so the two buttons end up side by side.
		GridLayout layout = new GridLayout(0, false);
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		buttonBar.setLayout(layout);
		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		buttonBar.setFont(parent.getFont());
		createCustomButtonForButtonBar(buttonBar);
		return buttonBar;
	}

	/** Creates the OK and Cancel buttons of the custom button bar. */
	protected void createCustomButtonForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, " 确定(&O) ", true);
		createButton(parent, IDialogConstants.CANCEL_ID, " 取消(&C) ", false);
	}
}
