// Stands in for db4o's com.db4o.Db4oEmbedded (db4o is served by no registry): opens the file-based object store.
package com.db4o;

import com.db4o.config.EmbeddedConfiguration;

/** Opens object stores kept in one file. */
public class Db4oEmbedded {

	public static EmbeddedConfiguration newConfiguration() {
		return new EmbeddedConfiguration();
	}

	/** Opens (or creates) the store in the file. */
	public static ObjectContainer openFile(EmbeddedConfiguration configuration, String databaseFileName) {
		return new ObjectContainer(configuration == null ? newConfiguration() : configuration, databaseFileName);
	}
}
