/*
 * Turns the wizard's help button on or off at construction, off by default, and makes getButton
 * public.
 */
package com.drametia.basic.ui.dilaog;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

/** Wizard dialog whose help button can be switched off and whose buttons others can reach. */
public class CommonWizardDialog extends WizardDialog {

	public CommonWizardDialog(Shell parentShell, IWizard newWizard) {
		this(parentShell, newWizard, false);
	}

	public CommonWizardDialog(Shell parentShell, IWizard newWizard, boolean helpAvailable) {
		super(parentShell, newWizard);
		setHelpAvailable(helpAvailable);
	}

	/** The button with the id (IDialogConstants), for callers outside the dialog too. */
	@Override
	public Button getButton(int id) {
		// Returns the button stored for that id by the dialog, or null when no such button has
		// been created yet.
		return super.getButton(id);
	}
}
