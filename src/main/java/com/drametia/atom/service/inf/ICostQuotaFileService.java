/*
 * Callers list the available names first, then fetch one file's raw bytes by its name.
 */
package com.drametia.atom.service.inf;

import java.util.List;

/** Cost-quota (取费模板) files: their names and their contents. */
public interface ICostQuotaFileService {

	List<String> getCostQuotaFiles();

	byte[] getCostQuotaFile(String name);
}
