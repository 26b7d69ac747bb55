/*
 * The class maps a numeric application type to its id and name, and starts with three built-in
 * entries when the class loads. init swaps in the entries parsed from the install directory's
 * file, keeping the built-ins only when the file is missing or gives no valid entry. Lookups never
 * return null: an unknown type falls back to the first entry in insertion order.
 */
package com.drametia.atom.comm.mainapp;

import com.drametia.atom.comm.util.PropertyUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/** The kinds of application the launcher can start (the -AT argument), each with its name and software id. The table comes from SystemData/MainAppType.properties of the install directory ("type=id,name" lines) when present. */
public class MainAppType {

	/**
	 * Insertion order matters here, because it decides which entry getMainAppType falls back to.
	 */
	private static final Map<Integer, MainAppType> TYPES = new LinkedHashMap<Integer, MainAppType>();

	static {
		putDefaults();
	}

	private int type;

	private String id;

	private String name;

	public MainAppType(int type, String id, String name) {
		this.type = type;
		this.id = id;
		this.name = name;
	}

	private static void putDefaults() {
		TYPES.clear();
		TYPES.put(1, new MainAppType(1, "1001", "示例计价软件"));
		TYPES.put(2, new MainAppType(2, "1002", "示例计价软件投标版"));
		TYPES.put(3, new MainAppType(3, "1003", "示例计价软件会员版"));
	}

	public static void init(String workBenchPath) {
		File file = new File(new File(workBenchPath, "SystemData"), "MainAppType.properties");
		Properties properties = PropertyUtil.getLocalProperty(file.getPath());
		if (properties == null) {
			return;
		}
		// The table is cleared before parsing, so a present file drops every built-in entry, even
		// for types it does not list.
		TYPES.clear();
		for (String key : properties.stringPropertyNames()) {
			String value = properties.getProperty(key);
			int comma = value.indexOf(',');
			try {
				int type = Integer.parseInt(key.trim());
				// A value without a comma is all id, and the name becomes empty. For example,
				// 4=abc,Name gives id abc and name Name, while 4=abc gives name "".
				String id = comma < 0 ? value.trim() : value.substring(0, comma).trim();
				String name = comma < 0 ? "" : value.substring(comma + 1).trim();
				TYPES.put(type, new MainAppType(type, id, name));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// This keeps the table non-empty, which the fallback in getMainAppType relies on.
		if (TYPES.isEmpty()) {
			putDefaults();
		}
	}

	public static MainAppType getMainAppType(int type) {
		MainAppType appType = TYPES.get(type);
		return appType != null ? appType : TYPES.values().iterator().next();
	}

	public static String getNameByType(int type) {
		return getMainAppType(type).getName();
	}

	public int getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
