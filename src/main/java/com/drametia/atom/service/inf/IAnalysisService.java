/*
 * One-method contract: a caller passes a path string and gets back another path string.
 */
package com.drametia.atom.service.inf;

/** Resolves the project file a given path stands for. */
public interface IAnalysisService {

	String getFilePath(String filePath);
}
