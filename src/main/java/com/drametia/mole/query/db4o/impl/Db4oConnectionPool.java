/*
 * Both methods synchronize on the class, so the map is only touched under one lock and opening
 * never overlaps closing. A file stays open until closeAllDB empties the map, after which getDB
 * opens it afresh.
 */
package com.drametia.mole.query.db4o.impl;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps one open db4o database per file, so every reader shares it, and closes them all at exit. */
public class Db4oConnectionPool {
	private static Map<String, ObjectContainer> containers = new HashMap<String, ObjectContainer>();

	/** The open database of the file, opened on first use. */
	public static synchronized ObjectContainer getDB(String filePath) {
		// Relative paths are resolved against the working directory before the lookup.
		String key = new File(filePath).getAbsolutePath();
		ObjectContainer container = containers.get(key);
		if (container == null) {
			container = Db4oEmbedded.openFile(Db4oEmbedded.newConfiguration(), key);
			containers.put(key, container);
		}
		return container;
	}

	public static synchronized void closeAllDB() {
		// Copying and clearing first means a close that throws leaves no stale entry behind; the
		// failure is printed and the other databases still close.
		List<ObjectContainer> open = new ArrayList<ObjectContainer>(containers.values());
		containers.clear();
		for (ObjectContainer container : open) {
			try {
				container.close();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
