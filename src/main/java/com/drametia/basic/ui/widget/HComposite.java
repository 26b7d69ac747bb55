/*
 * Composite that SWT lets be subclassed, which opens message boxes on its own shell and makes
 * labels.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import com.drametia.basic.ui.util.DialogAssistant;

/** Composite with message helpers and label creation. */
public class HComposite extends Composite {

	public HComposite(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}

	protected void openInformation(String message) {
		// Parents the box on this composite's shell rather than the active shell that
		// DialogAssistant looks up; the call blocks until the box is closed.
		MessageDialog.openInformation(getShell(), DialogAssistant.TITLE_INFO, message);
	}

	protected boolean openConfirm(String message) {
		return MessageDialog.openConfirm(getShell(), DialogAssistant.TITLE_CONFIRM, message);
	}

	/** Creates a label with the text on the given parent. */
	public Label createLabel(Composite parent, String text) {
		// The label goes on the parent argument, which need not be this composite, and null text
		// becomes empty.
		HLabel label = new HLabel(parent, SWT.NONE);
		label.setText(text == null ? "" : text);
		return label;
	}
}
