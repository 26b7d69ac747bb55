/*
 * Looks up message strings by key from a properties file named "message(chinese).properties" in
 * the "propertys/" folder, which it finds through ResourceManager's class loader. The file is read
 * once, on the first call that can open it, and is then kept in a static field for every later
 * lookup.
 */
package com.drametia.mole.resourcemanager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 功能说明：属性信息管理器
 */
public class PropertyManager {
	// 文件所存放的相对路径
	private static final String PROPERTIES_PATH = "propertys/";
	// 中文key-value
	private static Properties chineseProperties;

	// 资源加载时的错误提示(NOT_DRAMETIA_PROJECT)
	public static final String NOT_DRAMETIA_PROJECT_MESSAGE = "NOT_DRAMETIA_PROJECT_MESSAGE";
	public static final String NOTSAVE_DRAMETIA_PROJECT_MESSAGE = "NOTSAVE_DRAMETIA_PROJECT_MESSAGE";
	public static final String NOTOPEN_DRAMETIA_PROJECT_MESSAGE = "NOTOPEN_DRAMETIA_PROJECT_MESSAGE";


	/**
	 * 获得本地化的消息
	 *
	 * @param type
	 *            key
	 * @return value
	 */
	public static String getChineseMessage(String type) {
		// The file is loaded lazily. If opening it fails, "" is returned and nothing is cached, so
		// the next call tries again.
		if (chineseProperties == null) {
			InputStream stream = null;
			try {
				stream = ResourceManager.getResource(PROPERTIES_PATH
						+ "message(chinese)" + ".properties").openStream();
			} catch (IOException e) {
				return "";
			}
			chineseProperties = getProperties(stream);
		}
		if (chineseProperties == null) {
			return "";
		} else {
			// Returns null for a key that is not in the file.
			return chineseProperties.getProperty(type);
		}
	}

	/**
	 * 通过输入流文件获取属性对象
	 *
	 * @param stream
	 *            输入流
	 * @return 属性集
	 */
	private static Properties getProperties(InputStream stream) {
		// A null stream gives null, which the caller turns into "".
		if (stream == null)
			return null;

		Properties properties = new Properties();
		try {
			properties.load(stream);
			stream.close();
		} catch (IOException ex) {
			// When loading fails, the stack trace is printed and whatever was read so far is still
			// returned and cached.
			ex.printStackTrace();
		}

		return properties;
	}

}
