/*
 * Caches one open db4o container per file name from the month-file folder. openPPJFile reuses an
 * open container and reopens a closed one, and closeAllDB closes and forgets every container. Both
 * methods synchronize on the class, so the pool is never changed by two threads at once.
 */
package com.drametia.atom.service.impl;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.config.EmbeddedConfiguration;
import com.db4o.reflect.jdk.JdkReflector;
import com.drametia.atom.systemparam.SystemPathInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Brand price files (品牌价) of the month-file folder, opened once and kept until closed. */
public class PPJInfoServiceImpl {

	private static Map<String, ObjectContainer> connectPool = new HashMap<String, ObjectContainer>();

	public static synchronized ObjectContainer openPPJFile(String fileName) {
		ObjectContainer db = connectPool.get(fileName);
		// A cached container that has been closed is replaced by a new one for the same name.
		if (db != null && !db.isClosed()) {
			return db;
		}
		File file = new File(SystemPathInfo.getMonthFilePath() + fileName);
		if (!file.isFile()) {
			// A missing file returns null and nothing is cached.
			return null;
		}
		EmbeddedConfiguration configuration = Db4oEmbedded.newConfiguration();
		// The file is opened without a lock, so the same file can be opened by other containers.
		configuration.file().lockDatabaseFile(false);
		// Stored classes are resolved through this class's loader.
		configuration.common().reflectWith(new JdkReflector(PPJInfoServiceImpl.class.getClassLoader()));
		db = Db4oEmbedded.openFile(configuration, file.getPath());
		connectPool.put(fileName, db);
		return db;
	}

	public static synchronized void closeAllDB() {
		for (ObjectContainer db : connectPool.values()) {
			if (db != null) {
				db.close();
			}
		}
		connectPool.clear();
	}
}
