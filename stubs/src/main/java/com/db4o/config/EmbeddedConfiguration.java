// Stands in for db4o's com.db4o.config.EmbeddedConfiguration (db4o is served by no registry).
package com.db4o.config;

/** Settings of an embedded (single file) object store. */
public class EmbeddedConfiguration {

	private final FileConfiguration file = new FileConfiguration();
	private final CommonConfiguration common = new CommonConfiguration();

	public FileConfiguration file() {
		return file;
	}

	public CommonConfiguration common() {
		return common;
	}
}
