/*
 * The helpers build the name and pattern pairs that file dialogs need, for example *.dmz for the
 * project filter. The two public lists start empty, and nothing in this class adds to them.
 */
package com.drametia.atom.constants.file;

import java.util.ArrayList;
import java.util.List;

/** File extensions of the program's files and the filters of its open dialogs. */
public class FileExtension {

	public static final String FILE_EXTENSION = ".dmz";

	public static final String FILE_TEMP_EXTEND = ".dmt";

	public static final String EQDFILE_EXTENSION = ".eqd";

	public static final String PRICE_FIX_FILE = ".jgx";

	/**
	 * Only the reference is final; the list itself is mutable, so any caller can add entries.
	 */
	public static final List<String> FILETER_NAMES = new ArrayList<String>();

	public static final List<String> FILETER_EXTS = new ArrayList<String>();

	public static String getFileFilterName() {
		return "工程文件(*" + FILE_EXTENSION + ")";
	}

	public static String getFileFilter() {
		return "*" + FILE_EXTENSION;
	}

	public static String getEQDFileFilterName() {
		return "EQD交换文件(*" + EQDFILE_EXTENSION + ")";
	}

	public static String getEQDFileFilter() {
		return "*" + EQDFILE_EXTENSION;
	}
}
