/*
 * Builds SWT open and save file dialogs. The helpers set the title, filters and start folder, and
 * the ask methods open the dialog modally and return the chosen path or null.
 */
package com.drametia.basic.ui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/** Creates the open-file dialogs. */
public class FileDialogCreator {

	public static FileDialog getOpenDialog(Shell shell) {
		return new FileDialog(shell, SWT.OPEN);
	}

	public static void setFilter(FileDialog dialog, String[] extensions, String[] names) {
		// Extensions and names are paired by index, so both arrays must line up.
		dialog.setFilterExtensions(extensions);
		dialog.setFilterNames(names);
	}

	/** Asks for an Excel file; null when cancelled. */
	public static String selExcelFile(Shell shell) {
		FileDialog dialog = getOpenDialog(shell);
		dialog.setText("选择Excel文件");
		// The first filter joins both extensions with a semicolon so that either kind shows at
		// once.
		setFilter(dialog, new String[] { "*.xls;*.xlsx", "*.xls", "*.xlsx" },
				new String[] { "Excel文件(*.xls;*.xlsx)", "Excel 97-2003(*.xls)", "Excel 2007(*.xlsx)" });
		return dialog.open();
	}

	/** A save dialog suggesting the file name, starting in the folder (when given). */
	public static FileDialog getSaveDialog(Shell shell, String fileName, String filterPath) {
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		// With overwrite on, the dialog asks before an existing file can be chosen.
		dialog.setOverwrite(true);
		if (fileName != null) {
			dialog.setFileName(fileName);
		}
		// An empty folder is skipped, which leaves the platform's default start folder.
		if (filterPath != null && filterPath.length() > 0) {
			dialog.setFilterPath(filterPath);
		}
		return dialog;
	}

	/** Asks for a file to open (or, when isOpen is false, to save) with the filters; null when cancelled. */
	public static String openSelectionDialog(Shell shell, String[] names, String[] extensions, String title, boolean isOpen) {
		FileDialog dialog = new FileDialog(shell, isOpen ? SWT.OPEN : SWT.SAVE);
		if (title != null) {
			dialog.setText(title);
		}
		setFilter(dialog, extensions, names);
		return dialog.open();
	}
}
