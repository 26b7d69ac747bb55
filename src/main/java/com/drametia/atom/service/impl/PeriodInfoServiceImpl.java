/*
 * Opens price period files as db4o containers, keeps one open per file name and reads PeriodInfo
 * price records from them. Relative names resolve under the month-file folder and absolute ones
 * are used as given. The pool key is only the bare file name, so two paths ending in the same name
 * share one container. Readers decrypt prices on a clone, so the stored object keeps its encrypted
 * values. Lookups open files on demand and leave them open until closeDB4OFile or closeAllDB is
 * called.
 */
package com.drametia.atom.service.impl;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.config.EmbeddedConfiguration;
import com.db4o.query.Query;
import com.db4o.reflect.jdk.JdkReflector;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.PeriodInfo;
import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;
import com.drametia.sec.aes.cipher.AESUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/** Price period files (信息价, *.zhj / *.tbj): object stores of the month-file folder holding one price per material code. */
public class PeriodInfoServiceImpl {

	private static Map<String, ObjectContainer> connectPool = new HashMap<String, ObjectContainer>();

	/**
	 * Both "/x/a.zhj" and "a.zhj" give the key "a.zhj".
	 */
	private static String keyOf(String fileName) {
		return new File(fileName).getName();
	}

	private static File fileOf(String fileName) {
		File file = new File(fileName);
		if (file.isAbsolute()) {
			return file;
		}
		return new File(SystemPathInfo.getMonthFilePath() + fileName);
	}

	/**
	 * Opens the file without a lock and resolves stored classes through PeriodInfo's loader.
	 */
	private static ObjectContainer openFile(File file) {
		EmbeddedConfiguration configuration = Db4oEmbedded.newConfiguration();
		configuration.file().lockDatabaseFile(false);
		configuration.common().reflectWith(new JdkReflector(PeriodInfo.class.getClassLoader()));
		return Db4oEmbedded.openFile(configuration, file.getPath());
	}

	public static synchronized ObjectContainer openDB4OFile(String fileName) {
		if (fileName == null) {
			return null;
		}
		String key = keyOf(fileName);
		ObjectContainer db = connectPool.get(key);
		if (db != null && !db.isClosed()) {
			return db;
		}
		File file = fileOf(fileName);
		if (!file.isFile()) {
			return null;
		}
		try {
			// A failed open, such as an unreadable file, is printed and returns null, and nothing
			// is cached.
			db = openFile(file);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
		connectPool.put(key, db);
		return db;
	}

	public static synchronized void closeDB4OFile(String fileName) {
		if (fileName == null) {
			return;
		}
		ObjectContainer db = connectPool.remove(keyOf(fileName));
		if (db != null) {
			db.close();
		}
	}

	public static synchronized void closeAllDB() {
		Iterator<Entry<String, ObjectContainer>> it = connectPool.entrySet().iterator();
		while (it.hasNext()) {
			ObjectContainer db = it.next().getValue();
			if (db != null) {
				db.close();
			}
		}
		connectPool.clear();
	}

	/**
	 * Opens its own container outside the pool and always closes it. A file passes only if it
	 * opens and holds at least one PeriodInfo.
	 */
	public static boolean checkMonFileFormat(String fullName) {
		File file = fileOf(fullName);
		if (!file.isFile()) {
			return false;
		}
		ObjectContainer db = null;
		try {
			db = openFile(file);
			return db.query(PeriodInfo.class).size() > 0;
		} catch (RuntimeException e) {
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * The clone is the only source of the checked exception; callers that catch it fall back to
	 * the record's own price.
	 */
	public static PeriodInfo decryptPrice(PeriodInfo periodInfo) throws CloneNotSupportedException {
		if (periodInfo == null) {
			return null;
		}
		PeriodInfo result = periodInfo.clone();
		// Each price is decrypted with the record's code as the key.
		result.setPriceStr(decrypt(periodInfo.getPriceStr(), periodInfo.getCode()));
		result.setBeforeTaxPrice(decrypt(periodInfo.getBeforeTaxPrice(), periodInfo.getCode()));
		return result;
	}

	/**
	 * Returns null or empty text, or text with a null key, unchanged. Any decryption failure also
	 * returns the text as it is.
	 */
	private static String decrypt(String text, String key) {
		if (text == null || text.length() == 0 || key == null) {
			return text;
		}
		try {
			return AESUtils.decrypt(text, key);
		} catch (Exception e) {
			return text;
		}
	}

	/**
	 * Blank or non-numeric text counts as zero: "0.00" and "abc" are zero, while "12.5" is not.
	 */
	private static boolean isZeroPrice(String priceStr) {
		if (priceStr == null || priceStr.trim().length() == 0) {
			return true;
		}
		try {
			return Double.parseDouble(priceStr.trim()) == 0;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	/**
	 * Null codes means every code, and zero chooses whether zero or non-zero prices are kept. The
	 * map holds the stored record, not the decrypted copy; a later record with the same code
	 * replaces the earlier one but keeps its place in the order.
	 */
	private static Map<String, PeriodInfo> readPrices(String periodFileName, Collection<String> codes, boolean zero) {
		Map<String, PeriodInfo> result = new LinkedHashMap<String, PeriodInfo>();
		ObjectContainer db = openDB4OFile(periodFileName);
		if (db == null) {
			return result;
		}
		ObjectSet<PeriodInfo> infos = db.query(PeriodInfo.class);
		for (PeriodInfo info : infos) {
			if (info.getCode() == null) {
				continue;
			}
			String code = info.getCode().trim();
			// Codes are compared after trimming, so the collection must hold trimmed codes to
			// match.
			if (codes != null && !codes.contains(code)) {
				continue;
			}
			String price;
			try {
				price = decryptPrice(info).getPriceStr();
			} catch (CloneNotSupportedException e) {
				price = info.getPriceStr();
			}
			if (isZeroPrice(price) == zero) {
				result.put(code, info);
			}
		}
		return result;
	}

	/**
	 * Keeps only the records among the given codes whose decrypted price is non-zero.
	 */
	public static Map<String, PeriodInfo> getAllExitCode(Collection<String> codes, String periodFileName) {
		return readPrices(periodFileName, codes, false);
	}

	public static Map<String, PeriodInfo> getAllZeroCode(String periodFileName) {
		return readPrices(periodFileName, null, true);
	}

	public static PeriodInfo queryMaterialMarketPrice(String mateCode, String fileName) {
		if (mateCode == null) {
			return null;
		}
		ObjectContainer db = openDB4OFile(fileName);
		if (db == null) {
			return null;
		}
		Query query = db.query();
		query.constrain(PeriodInfo.class);
		// The argument is trimmed but the stored code is compared as stored, so a stored code with
		// surrounding spaces does not match.
		query.descend("code").constrain(mateCode.trim()).equal();
		ObjectSet<PeriodInfo> result = query.execute();
		if (result == null || result.size() == 0) {
			return null;
		}
		try {
			// Only the first match is used, returned as a decrypted copy.
			return decryptPrice(result.get(0));
		} catch (CloneNotSupportedException e) {
			return result.get(0);
		}
	}

	public static ReportPeriodDataModel queryReportPeriodInfo(String fileName) {
		ObjectContainer db = openDB4OFile(fileName);
		if (db == null) {
			return null;
		}
		List<ReportPeriodDataModel> models = db.query(ReportPeriodDataModel.class);
		// Returns the first report model stored in the file, or null when there is none.
		return models.isEmpty() ? null : models.get(0);
	}
}
