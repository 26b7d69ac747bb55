/*
 * Wraps SWT Program and Display together with the JDK file API. The open methods do nothing for
 * missing paths, file times come back as text in TIME_FORMAT, and the geometry calls fall back to
 * zero values when there is no control or event.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IOSSupportService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/** Operating-system help through SWT and the JDK: opens files and folders with their programs, reads file times and window geometry. */
public class OSSupportServiceImpl implements IOSSupportService {

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public void openFile(String path) {
		if (path == null || !new File(path).exists()) {
			return;
		}
		Program.launch(new File(path).getAbsolutePath());
	}

	public void openInExplorer(String path) {
		if (path == null) {
			return;
		}
		File file = new File(path);
		// A file opens its parent folder, so "/a/b.txt" opens "/a". A bare relative name has no
		// parent, and then nothing opens.
		File folder = file.isDirectory() ? file : file.getParentFile();
		if (folder == null || !folder.isDirectory()) {
			return;
		}
		Program.launch(folder.getAbsolutePath());
	}

	public String getFileCreateTime(File file) {
		if (file == null || !file.exists()) {
			return "";
		}
		try {
			BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
			// A new SimpleDateFormat is made on each call because that class is not thread-safe.
			return new SimpleDateFormat(TIME_FORMAT).format(new Date(attributes.creationTime().toMillis()));
		} catch (IOException e) {
			// When the attributes cannot be read, the last-modified time is used instead of the
			// creation time.
			return new SimpleDateFormat(TIME_FORMAT).format(new Date(file.lastModified()));
		}
	}

	public int getScrollCount(Event event) {
		return event == null ? 0 : event.count;
	}

	public Rectangle getWindowRect(Control control) {
		if (control == null || control.isDisposed()) {
			return new Rectangle(0, 0, 0, 0);
		}
		Rectangle bounds = control.getBounds();
		// A control with no parent is returned with its own bounds unchanged.
		if (control.getParent() == null) {
			return bounds;
		}
		// Bounds of a child control are relative to its parent; mapping to null converts them to
		// display coordinates.
		return control.getDisplay().map(control.getParent(), null, bounds);
	}
}
