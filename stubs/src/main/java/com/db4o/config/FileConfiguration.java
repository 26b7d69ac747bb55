// Stands in for db4o's com.db4o.config.FileConfiguration (db4o is served by no registry).
package com.db4o.config;

/** File settings of the object store. */
public class FileConfiguration {

	private boolean lockDatabaseFile = true;

	/** Whether the store keeps other processes from opening the file while it is open (default true). */
	public void lockDatabaseFile(boolean flag) {
		this.lockDatabaseFile = flag;
	}

	public boolean isLockDatabaseFile() {
		return lockDatabaseFile;
	}
}
