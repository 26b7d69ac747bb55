/*
 * Lists and reads cost-quota files. A subfolder of the cost-quota path counts as a quota only when
 * CostQuotaUtil resolves its name to an existing file, and the names come back in Chinese
 * collation order.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.service.inf.ICostQuotaFileService;
import com.drametia.atom.systemparam.SystemPathInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Cost-quota files of the system data folder: one folder per cost quota holding its file of the same name, listed in Chinese order. */
public class CostQuotaFileServiceImpl implements ICostQuotaFileService {

	public List<String> getCostQuotaFiles() {
		List<String> names = new ArrayList<String>();
		File[] folders = new File(SystemPathInfo.getCostQuatoFilePath()).listFiles();
		// listFiles returns null when the path is not a readable folder, which gives an empty list
		// here.
		if (folders == null) {
			return names;
		}
		// The collator orders names by locale rules rather than by character code. The folders are
		// sorted before they are filtered, so the result keeps that order.
		Arrays.sort(folders, new Comparator<File>() {
			private final Collator collator = Collator.getInstance(Locale.CHINA);

			public int compare(File a, File b) {
				return collator.compare(a.getName(), b.getName());
			}
		});
		for (File folder : folders) {
			if (!folder.isDirectory()) {
				continue;
			}
			File file = CostQuotaUtil.getCostQuotaFilePath(folder.getName());
			if (file != null && file.isFile()) {
				names.add(folder.getName());
			}
		}
		return names;
	}

	public byte[] getCostQuotaFile(String name) {
		File file = CostQuotaUtil.getCostQuotaFilePath(name);
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			// Reads the whole file into memory. A missing file, or a failed read after its trace
			// is printed, returns null.
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
