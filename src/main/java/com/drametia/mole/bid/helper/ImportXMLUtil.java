/*
 * Shows an open dialog filtered to *.xml bid lists and returns the chosen path, or null when the
 * SWT dialog is cancelled.
 */
package com.drametia.mole.bid.helper;

import com.drametia.basic.ui.util.FileDialogCreator;

import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * 导入XML招标清单辅助
 */
public class ImportXMLUtil {
	/**
	 * 选择XML清单文件
	 * @param shell
	 * @return
	 */
	public static String selectXMLFile(Shell shell) {
		String[] names = { "XML招标清单 (*.xml)" };
		String[] exts = { "*.xml" };
		FileDialog fileDialog = FileDialogCreator.getOpenDialog(shell);
		FileDialogCreator.setFilter(fileDialog, exts, names);
		return fileDialog.open();
	}
}
