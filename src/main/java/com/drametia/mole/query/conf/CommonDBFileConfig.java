/*
 * Holds three settings filled through setters or by subclasses, whose protected constructor fixes
 * the type so each subclass always reports its own kind.
 */
package com.drametia.mole.query.conf;

/**
 * The configuration of an H2 library file: its type (QUOTA, LISTING, MATERIAL ...), the key its
 * connection is kept under, and the file path without the .h2.db suffix.
 */
public class CommonDBFileConfig {
	private String type;
	private String dbKey;
	private String path;

	public CommonDBFileConfig() {
	}

	/**
	 * Used by subclasses to fix the type at construction; the public constructor leaves every
	 * field null.
	 */
	protected CommonDBFileConfig(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDBKey() {
		return dbKey;
	}

	public void setDBKey(String dbKey) {
		this.dbKey = dbKey;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
