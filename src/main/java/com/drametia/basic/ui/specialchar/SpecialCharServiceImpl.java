/*
 * Keeps the special-character data file location in a static field set for the whole application.
 */
package com.drametia.basic.ui.specialchar;

import java.io.File;

/** Special characters offered for input; kept in a data file whose place the application sets at start. */
public class SpecialCharServiceImpl {

	private static File dbFilePath;

	public static void setDbFilePath(File file) {
		dbFilePath = file;
	}
}
