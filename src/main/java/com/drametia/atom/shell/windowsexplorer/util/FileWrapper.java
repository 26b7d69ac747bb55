/*
 * Wraps a File for list display, where toString gives the label; two wrappers are equal when their
 * File objects are equal, and hashCode agrees, so they work as set or map keys.
 */
package com.drametia.atom.shell.windowsexplorer.util;

import java.io.File;

/** A file shown in the file manager's lists, labelled by its name. */
public class FileWrapper {

	private File file;

	public FileWrapper(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public String getName() {
		return file.getName();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FileWrapper && file.equals(((FileWrapper) obj).file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

	@Override
	public String toString() {
		return file.getName();
	}
}
