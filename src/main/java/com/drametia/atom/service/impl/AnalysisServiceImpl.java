/*
 * Normalises a path argument by trimming it, stripping one pair of surrounding quotes and turning
 * a file: URI into a path, then returns the absolute path only when it names an existing regular
 * file, otherwise null.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IAnalysisService;

import java.io.File;
import java.net.URI;

/** Resolves the project file path another program passes in (quoted, or as a file: URI) to a plain existing path. */
public class AnalysisServiceImpl implements IAnalysisService {

	public String getFilePath(String filePath) {
		if (filePath == null) {
			return null;
		}
		String path = filePath.trim();
		if (path.length() >= 2 && path.startsWith("\"") && path.endsWith("\"")) {
			path = path.substring(1, path.length() - 1).trim();
		}
		if (path.startsWith("file:")) {
			try {
				path = new File(URI.create(path)).getPath();
			} catch (IllegalArgumentException e) {
				// URI.create rejects text such as "file:/tmp/a b.xml" because of the space, so
				// this fallback simply strips the scheme and gives "/tmp/a b.xml".
				path = path.substring("file:".length());
			}
		}
		File file = new File(path);
		return file.isFile() ? file.getAbsolutePath() : null;
	}
}
