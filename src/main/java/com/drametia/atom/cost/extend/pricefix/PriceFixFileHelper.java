/*
 * Lists price-fix files by base name from two places, the quota's system PriceFix folder and one
 * shared user folder, and caches each listing in a static map per quota. It also reads a named
 * file into MatePriceFix objects, trying the user folder first. The special user-edit name reads
 * the first system file as a template. addCache adds a name to a cached listing without rescanning
 * the folder.
 */
package com.drametia.atom.cost.extend.pricefix;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.cost.business.priceFix.MatePriceFix;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Price-fix files (材料调差文件, *.jgx): the system ones of a cost quota and the user's own, by name. */
public class PriceFixFileHelper {

	public static final String USER_EDIT_FILE = "自定义";

	public static final String XM_AUDIT_FILE = "厦门审核调差";

	public static final String SPILT_CHAR = "|";

	private static final String SYSTEM_FOLDER = "PriceFix";

	private static final Map<String, List<String>> SYSTEM_NAMES = new HashMap<String, List<String>>();

	/**
	 * Keyed by cost quota although every quota lists the same user folder, so each quota holds its
	 * own copy of that listing.
	 */
	private static final Map<String, List<String>> USER_NAMES = new HashMap<String, List<String>>();

	private static File getSystemFolder(String costQuotaName) {
		// String.valueOf turns a null quota name into a folder named "null" rather than failing.
		return new File(new File(SystemPathInfo.getCostQuatoFilePath(), String.valueOf(costQuotaName)), SYSTEM_FOLDER);
	}

	private static File getUserFolder() {
		return new File(SystemPathInfo.getUserPriceFixFilePath());
	}

	private static List<String> listNames(File folder) {
		List<String> names = new ArrayList<String>();
		File[] files = folder.listFiles();
		if (files == null) {
			return names;
		}
		for (File file : files) {
			String name = file.getName();
			if (file.isFile() && name.toLowerCase().endsWith(FileExtension.PRICE_FIX_FILE)) {
				// The extension match ignores case, and the name keeps everything before the
				// extension's length of trailing characters.
				names.add(name.substring(0, name.length() - FileExtension.PRICE_FIX_FILE.length()));
			}
		}
		return names;
	}

	/**
	 * Each listing is read once per quota and kind, and the same list object is returned each time
	 * and later grown by addCache; readPriceFixNameList therefore copies it before adding to it.
	 */
	private static synchronized List<String> getNames(String costQuotaName, boolean system) {
		Map<String, List<String>> cache = system ? SYSTEM_NAMES : USER_NAMES;
		List<String> names = cache.get(costQuotaName);
		if (names == null) {
			names = listNames(system ? getSystemFolder(costQuotaName) : getUserFolder());
			cache.put(costQuotaName, names);
		}
		return names;
	}

	public static synchronized void addCache(String fullName, boolean system) {
		// Expects "quota|name"; text with no separator is ignored, and only the first separator
		// splits, so "Q|a|b" adds "a|b" under quota "Q".
		int index = fullName.indexOf(SPILT_CHAR);
		if (index < 0) {
			return;
		}
		String costQuotaName = fullName.substring(0, index);
		String name = fullName.substring(index + SPILT_CHAR.length());
		List<String> names = getNames(costQuotaName, system);
		if (!names.contains(name)) {
			names.add(name);
		}
	}

	public static List<String> readPriceFixNameList(Project project, boolean withUserFiles) {
		String costQuotaName = project.getCostQuotaName();
		// System names come first, then user names not already present, and the user-edit entry
		// comes last.
		List<String> result = new ArrayList<String>(getNames(costQuotaName, true));
		if (withUserFiles) {
			for (String name : getNames(costQuotaName, false)) {
				if (!result.contains(name)) {
					result.add(name);
				}
			}
			result.add(USER_EDIT_FILE);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static List<MatePriceFix> readFile(File file) {
		if (!file.isFile()) {
			return null;
		}
		ConfigAssistant ca = new ConfigAssistant();
		ca.autoMark(new Class[] { MatePriceFix.class });
		Object obj = ca.readConfig(file);
		return obj instanceof List ? (List<MatePriceFix>) obj : null;
	}

	public static List<MatePriceFix> readMatePriceFixList(String costQuotaName, String priceFixName) {
		if (priceFixName == null || priceFixName.length() == 0) {
			return null;
		}
		if (USER_EDIT_FILE.equals(priceFixName)) {
			List<String> systemNames = getNames(costQuotaName, true);
			if (systemNames.isEmpty()) {
				return new ArrayList<MatePriceFix>();
			}
			// Example: with system files [A, B], the user-edit name returns the contents of A, or
			// an empty list when A cannot be read.
			List<MatePriceFix> template = readMatePriceFixList(costQuotaName, systemNames.get(0));
			return template == null ? new ArrayList<MatePriceFix>() : template;
		}
		String fileName = priceFixName + FileExtension.PRICE_FIX_FILE;
		// A user file with a system file's name wins; null comes back only when neither location
		// reads as a list.
		List<MatePriceFix> result = readFile(new File(getUserFolder(), fileName));
		if (result == null) {
			result = readFile(new File(getSystemFolder(costQuotaName), fileName));
		}
		return result;
	}
}
