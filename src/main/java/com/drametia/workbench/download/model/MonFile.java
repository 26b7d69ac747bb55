/*
 * Immutable entry for one file found in the server folder. name is the name it was asked for,
 * fileName is the actual name with its extension, and lastModified is the server-side time, which
 * the download copies to the local file.
 */
package com.drametia.workbench.download.model;

/** A price file offered by the price-file server: its name, file name and where it is fetched from. */
public class MonFile {

	private String name;

	private String fileName;

	private String sourcePath;

	private long lastModified;

	public MonFile(String name, String fileName, String sourcePath, long lastModified) {
		this.name = name;
		this.fileName = fileName;
		this.sourcePath = sourcePath;
		this.lastModified = lastModified;
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return fileName;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public long getLastModified() {
		return lastModified;
	}
}
