/*
 * A JFace dialog base that makes its window resizable and maximizable and calls registerEvent once
 * create has built the controls. It shows message boxes over its own shell or, when that is
 * missing or disposed, over the active shell. It also offers subclasses a two-part button bar: a
 * stretching left area for their own controls and a right area with OK and Cancel.
 */
package com.drametia.basic.ui.util;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/** Base dialog: resizable, with message helpers and a button bar that has a left area for extra controls. */
public class CommonDialog extends Dialog {

	public CommonDialog(Shell parentShell) {
		super(parentShell);
		// Set in the constructor because the style must be in place before the shell is created.
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	@Override
	public void create() {
		super.create();
		// Runs after super.create, so the shell and controls already exist when subclasses attach
		// listeners.
		registerEvent();
	}

	/** Hook for subclasses to register their listeners once the dialog's controls exist. */
	protected void registerEvent() {
	}

	protected void openInformation(String message) {
		MessageDialog.openInformation(getDialogShell(), DialogAssistant.TITLE_INFO, message);
	}

	protected boolean openConfirm(String message) {
		return MessageDialog.openConfirm(getDialogShell(), DialogAssistant.TITLE_CONFIRM, message);
	}

	protected void openError(String message) {
		MessageDialog.openError(getDialogShell(), DialogAssistant.TITLE_ERROR, message);
	}

	private Shell getDialogShell() {
		Shell shell = getShell();
		// Falls back to the active shell when the dialog is not open or its shell is disposed, so
		// the message still has a parent.
		return shell != null && !shell.isDisposed() ? shell : ShellUtils.getActiveShell();
	}

	/**
	 * A button bar of two parts: the left part (createLeftCustomButtonBar) grabs the spare width, the right
	 * part holds the buttons made by createCustomButtonForButtonBar.
	 */
	protected Control createCustomButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		composite.setFont(parent.getFont());

		createLeftCustomButtonBar(composite);

		Composite buttonBar = new Composite(composite, SWT.NONE);
		// Starts with zero columns; JFace's Dialog.createButton adds a column for each button it
		// makes, so the buttons sit in one equal-width row.
		GridLayout buttonLayout = new GridLayout(0, true);
		buttonLayout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		buttonLayout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		buttonLayout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		buttonBar.setLayout(buttonLayout);
		// END alignment without grabbing keeps the buttons at the right edge while the left area
		// takes the spare width.
		buttonBar.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		buttonBar.setFont(parent.getFont());
		createCustomButtonForButtonBar(buttonBar);
		return composite;
	}

	/** The left part of the custom button bar, an empty GridLayout composite that subclasses fill. */
	protected Composite createLeftCustomButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Starts with zero columns, so controls added here are laid out only after a subclass
		// raises numColumns.
		GridLayout layout = new GridLayout(0, false);
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return composite;
	}

	/** Creates the OK and Cancel buttons of the custom button bar. */
	protected void createCustomButtonForButtonBar(Composite parent) {
		// OK is made the default button.
		createButton(parent, IDialogConstants.OK_ID, " 确定(&O) ", true);
		createButton(parent, IDialogConstants.CANCEL_ID, " 取消(&C) ", false);
	}
}
