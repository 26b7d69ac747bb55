package com.drametia.basic.ui.dilaog;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.jface.wizard.WizardDialog;

public class CommonWizardDialog extends WizardDialog {
	public CommonWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}
}
