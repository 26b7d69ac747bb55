/*
 * Desktop helpers built on SWT types and java.io.File: opening paths, reading a file's creation
 * time as text, counting wheel steps from an Event and getting a Control's window bounds.
 */
package com.drametia.atom.service.inf;

import java.io.File;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/** Operating-system help: open a file or a folder, file times, mouse wheel and window geometry. */
public interface IOSSupportService {

	void openFile(String path);

	void openInExplorer(String path);

	String getFileCreateTime(File file);

	int getScrollCount(Event event);

	Rectangle getWindowRect(Control control);
}
