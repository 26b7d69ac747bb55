/*
 * Static helpers that show SWT open and save dialogs preset with three Word filters, and return
 * the chosen path or null when cancelled.
 */
package com.drametia.basic.ui.dilaog;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

import com.drametia.basic.ui.util.ShellUtils;

/** File dialogs for Word documents (doc, docx). */
public class DocFileDialog {

	/**
	 * EXTENSIONS and NAMES are parallel arrays: entry i of NAMES labels filter i, and the first
	 * filter combines both extensions.
	 */
	private static final String[] EXTENSIONS = { "*.doc;*.docx", "*.doc", "*.docx" };
	private static final String[] NAMES = { "Word文档(*.doc;*.docx)", "Word 97-2003文档(*.doc)", "Word文档(*.docx)" };

	/** Asks for a Word document to open, starting in the folder of the path; null when cancelled. */
	public static String openFileDialog(String initialPath) {
		FileDialog dialog = new FileDialog(ShellUtils.getActiveShell(), SWT.OPEN);
		dialog.setText("打开Word文档");
		dialog.setFilterExtensions(EXTENSIONS);
		dialog.setFilterNames(NAMES);
		if (initialPath != null) {
			File file = new File(initialPath);
			// Example: "C:/a/b.doc" gives the filter path "C:/a"; a directory path is used as it
			// is.
			dialog.setFilterPath(file.isDirectory() ? file.getPath() : file.getParent());
		}
		return dialog.open();
	}

	public static String saveFileDialog(String fileName) {
		return saveFileDialog(ShellUtils.getActiveShell(), fileName);
	}

	/** Asks where to save a Word document, suggesting the file name; null when cancelled. */
	public static String saveFileDialog(Shell shell, String fileName) {
		// A null shell falls back to the active shell.
		FileDialog dialog = new FileDialog(shell != null ? shell : ShellUtils.getActiveShell(), SWT.SAVE);
		dialog.setText("保存Word文档");
		dialog.setFilterExtensions(EXTENSIONS);
		dialog.setFilterNames(NAMES);
		// The user is asked to confirm before an existing file is replaced.
		dialog.setOverwrite(true);
		if (fileName != null) {
			dialog.setFileName(fileName);
		}
		return dialog.open();
	}
}
