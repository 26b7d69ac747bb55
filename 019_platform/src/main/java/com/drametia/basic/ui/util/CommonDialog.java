package com.drametia.basic.ui.util;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.jface.dialogs.Dialog;

public class CommonDialog extends Dialog {
	public CommonDialog(Shell parentShell) {
		super(parentShell);
	}
}
