/*
 * Loads a properties file of rates once into a lazily created singleton and answers lookups keyed
 * "city|county". A lookup falls back to the city-wide "city|" entry, and a missing or non-numeric
 * value reads as zero. adjustJGTJJJFee works apart from the file: it takes the rate already stored
 * in the project's fee-rate map and writes it into every line of that name in the cost tables of
 * the project's unit projects and spec listings. Each table it changes is marked as not
 * calculated.
 */
package com.drametia.atom.cost.extend.feeRate;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.systemparam.SystemPathInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** Rates of the price adjustment fund (价格调节基金) by city and county, read from the system data file JGTJJJRate.properties. */
public class ManualRateService {

	public static final String FUZHOU = "福州市";

	public static final String JGTJJJ_NAME = "价格调节基金";

	private static final String RATE_FILE = "JGTJJJRate.properties";

	private static final String OLD_FUZHOU_KEY = "福州市|旧";

	private static ManualRateService instance;

	/**
	 * Stays empty when the file is absent or unreadable, so every rate lookup then returns 0.
	 */
	private Properties rates = new Properties();

	private ManualRateService() {
		File file = new File(SystemPathInfo.getSystemDataFilePath(), RATE_FILE);
		if (!file.isFile()) {
			return;
		}
		Reader reader = null;
		try {
			// Read as UTF-8 through a Reader so the Chinese keys load intact; Properties.load on a
			// raw stream would decode as ISO-8859-1.
			reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			rates.load(reader);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static synchronized ManualRateService getInstance() {
		if (instance == null) {
			instance = new ManualRateService();
		}
		return instance;
	}

	private double rateOf(String key) {
		String value = rates.getProperty(key);
		if (value == null) {
			return 0D;
		}
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return 0D;
		}
	}

	public boolean getJGTJJJName(String name) {
		return JGTJJJ_NAME.equals(name);
	}

	public double getJGTJJJRateByOldFZ() {
		return rateOf(OLD_FUZHOU_KEY);
	}

	public double getJGTJJJRateByCounty(String city, String county) {
		// A null county gives the key "city|", the same key used as the fallback; a county with no
		// entry of its own gets the city-wide rate, or 0 if that is missing too.
		String key = city + "|" + (county == null ? "" : county);
		if (rates.containsKey(key)) {
			return rateOf(key);
		}
		return rateOf(city + "|");
	}

	public void adjustJGTJJJFee(String feeName, Project project) {
		Map<String, String> feeRate = project.getFeeRate();
		if (feeRate == null || feeRate.get(feeName) == null) {
			return;
		}
		double rate;
		try {
			// A non-numeric stored rate leaves every table untouched.
			rate = Double.parseDouble(feeRate.get(feeName).trim());
		} catch (NumberFormatException e) {
			return;
		}
		List<CostTab> tabs = new ArrayList<CostTab>();
		for (UnitProject unitProject : project.getChildrenByClass(UnitProject.class)) {
			tabs.addAll(unitProject.getCostTabList());
		}
		for (SpecListing specListing : project.getChildrenByClass(SpecListing.class)) {
			tabs.addAll(specListing.getCostTabList());
		}
		for (CostTab tab : tabs) {
			CalcCostItem line = tab.getItemByName(feeName);
			if (line != null) {
				line.setRate(rate);
				// Both the current and the default rate are set, and the table is flagged as not
				// calculated so its totals are not taken as up to date.
				line.setDefaultRate(rate);
				tab.setCalced(false);
			}
		}
	}
}
