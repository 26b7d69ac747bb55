/*
 * Keeps one static tag list shared by the application. It is loaded from Tags.xml in the user's
 * data folder, or from the system copy when the user has none, and is saved to the user's folder.
 * All access is synchronized on the class.
 */
package com.drametia.basic.ui.tag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.drametia.basic.config.xml.ConfigAssistant;

/** The text tags users give items: the system's list, replaced by the user's own once saved. */
public class TagManager {

	public static final String TAG_FILE = "Tags.xml";

	private static List<String> tags = new ArrayList<String>();

	/** Loads the user's tag file, else the system's. */
	@SuppressWarnings("unchecked")
	public static synchronized void loadConfig(String systemDataPath, String userDataPath) {
		File userFile = userDataPath == null ? null : new File(userDataPath, TAG_FILE);
		// The user's file is used only when it exists as a regular file; otherwise the system file
		// is read.
		File file = userFile != null && userFile.isFile() ? userFile : new File(systemDataPath, TAG_FILE);
		Object data = new ConfigAssistant().readConfig(file);
		// Any result that is not a List gives an empty list, replacing the previous tags.
		tags = data instanceof List ? new ArrayList<String>((List<String>) data) : new ArrayList<String>();
	}

	/** Writes the tags to the user's tag file. */
	public static synchronized void saveConfig(String userDataPath) {
		if (userDataPath == null) {
			return;
		}
		try {
			// The save works on a copy made under the lock; a write failure is only printed, and
			// the tags in memory stay as they are.
			new ConfigAssistant().saveToXML(new ArrayList<String>(tags), new File(userDataPath, TAG_FILE).getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static synchronized List<String> getTags() {
		return tags;
	}
}
