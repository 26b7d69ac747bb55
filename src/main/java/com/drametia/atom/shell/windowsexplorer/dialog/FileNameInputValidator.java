/*
 * Validates a typed file name for a JFace input dialog, returning null when it is acceptable and
 * an error message otherwise.
 */
package com.drametia.atom.shell.windowsexplorer.dialog;

import java.io.File;
import java.util.List;

import org.eclipse.jface.dialogs.IInputValidator;

/**
 * Checks a new file name typed by the user: not empty, no character Windows refuses, and no file
 * of that name (with the extension) in the folder or among the names already used.
 */
public class FileNameInputValidator implements IInputValidator {

	private static final String INVALID_CHARS = "\\/:*?\"<>|";

	private String folder;

	private String extension;

	private List<String> names;

	public FileNameInputValidator(String folder, String extension, List<String> names) {
		this.folder = folder;
		// The extension is appended exactly as given, so it must carry the dot if one is wanted;
		// null means no extension.
		this.extension = extension == null ? "" : extension;
		this.names = names;
	}

	public String isValid(String newText) {
		if (newText == null || newText.trim().length() == 0) {
			return "文件名不能为空";
		}
		// Characters are checked on the raw text and duplicates on the trimmed text: typing " a "
		// with extension ".xml" looks for a and a.xml in the list, and for a.xml in the folder.
		for (int i = 0; i < newText.length(); i++) {
			if (INVALID_CHARS.indexOf(newText.charAt(i)) >= 0) {
				return "文件名不能包含下列任何字符：\\ / : * ? \" < > |";
			}
		}
		String name = newText.trim();
		if (names != null && (names.contains(name) || names.contains(name + extension))) {
			return "该文件名已存在";
		}
		if (folder != null && new File(folder, name + extension).exists()) {
			return "该文件名已存在";
		}
		return null;
	}
}
