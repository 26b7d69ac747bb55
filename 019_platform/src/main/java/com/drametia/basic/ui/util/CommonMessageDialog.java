package com.drametia.basic.ui.util;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.jface.dialogs.MessageDialog;

public class CommonMessageDialog extends MessageDialog {
	public CommonMessageDialog(Shell parentShell, String title, int kind, String message) {
		super(parentShell, title, null, message, kind, 0, new String[] { "确定" });
	}
}
