/*
 * Lazily created singleton that holds UI settings from the user's UIParam.properties and column
 * styles read from the bundled custom-style.xml. User overrides for the Listing and Quota styles,
 * stored in the same properties, are layered on top. getInstance loads everything on first use.
 * Each setter rewrites the whole properties file at once, and style lookups prefer userStyles over
 * the bundled styles.
 */
package com.drametia.mole.molemanager.frame.addon;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.graphics.RGB;

public class UIParam {
	public static final String GRID_FONT_NAME = "GridFontName";
	public static final String GRID_FONT_HEIGHT = "GridFontHeight";
	public static final String GRID_ITEM_TEXT_HEIGHT = "GridItemTextHeight";

	/**
	 * These keys are the Listing and Quota class names, which
	 * GridUIProviderImpl.getCustomStyleName returns as style names.
	 */
	private static final String LISTING_FONT_STYLE = "com.drametia.atom.cost.business.listing.Listing";
	private static final String QUOTA_FONT_STYLE = "com.drametia.atom.cost.business.listing.Quota";
	
	public static final String LBKRGB = "LBKRGB";
	public static final String FONTSTYLE = "FONTSTYLE";
	public static final String FRGB = "FRGB";

	private static final String STYLE_FILE = "grid/style/custom-style.xml";

	private static UIParam instance;

	private Properties parameters = new Properties();
	private Map<String, ColumnStyleProperty> styles = new HashMap<String, ColumnStyleProperty>();
	private Map<String, ColumnStyleProperty> userStyles = new HashMap<String, ColumnStyleProperty>();

	private File userUIConfigFile = null;

	private UIParam() {
		userUIConfigFile = new File(SystemPathInfo.getUserDataFilePath(),
				"UIParam.properties");
	}

	/**
	 * The first call builds the instance and loads parameters and styles; later calls return the
	 * same object.
	 */
	public static UIParam getInstance() {
		if (instance == null) {
			instance = new UIParam();
			instance.loadParameters();
		}
		return instance;
	}

	/**
	 * Runs only when both a saved property and a bundled base style exist. The base style is
	 * cloned so bundled defaults stay unchanged, and the result goes into userStyles.
	 */
	private void loadCustomStyle(Properties parameters, String styleName) {
		String[] styleStrs = null;
		ColumnStyleProperty columnProp = styles.get(styleName);
		if (parameters.containsKey(styleName) && columnProp != null) {
			try {
				ColumnStyleProperty newStyle = (ColumnStyleProperty) columnProp
						.clone();

				// Splits on "|" or ":" and reads only fields 1, 3 and 5. For example,
				// "LBKRGB:255,255,200|FONTSTYLE:1|FRGB:0,0,0" gives background 255,255,200, BOLD
				// and foreground 0,0,0.
				styleStrs = parameters.getProperty(styleName).split("\\||:");
				if (styleStrs != null) {
					String[] bkRGB = styleStrs[1].split(",");
					newStyle.setBackgroundRGB(new RGB(Integer
							.parseInt(bkRGB[0]), Integer.parseInt(bkRGB[1]),
							Integer.parseInt(bkRGB[2])));

					String styleCode;
					// 0 maps to NORMAL, 1 to BOLD, and any other number to ITALIC.
					int style = Integer.parseInt(styleStrs[3]);
					styleCode = String.valueOf(style == 0 ? "NORMAL"
							: (style == 1 ? "BOLD" : "ITALIC"));

					newStyle.setFontStyle(styleCode);

					String[] fRGB = styleStrs[5].split(",");
					newStyle.setForegroundRGB(new RGB(Integer
							.parseInt(fRGB[0]), Integer.parseInt(fRGB[1]),
							Integer.parseInt(fRGB[2])));

					userStyles.put(styleName, newStyle);
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
	}

	public ColumnStyleProperty getStyleByName(String styleName) {
		if (userStyles.containsKey(styleName))
			return userStyles.get(styleName);

		return styles.get(styleName);
	}

	/**
	 * UNEDITABLE_CELL is always looked up by its own name. For other names, a style registered
	 * under className (such as the Listing class name) replaces the style found by styleName
	 * whenever it exists.
	 */
	public ColumnStyleProperty getClassStyle(String className, String styleName) {
		ColumnStyleProperty csp = null;
		csp = getStyleByName(styleName);
		if ("UNEDITABLE_CELL".equals(styleName)) {
			return csp;
		} else {
			ColumnStyleProperty rowCsp = getStyleByName(className);
			if (rowCsp != null) {
				csp = rowCsp;
			}
		}

		return csp;
	}

	/**
	 * Only drops the in-memory override so lookups fall back to the bundled style; the properties
	 * file is not touched.
	 */
	public void restoreDefaultStyle(String styleName) {

		if (userStyles.containsKey(styleName)) {
			userStyles.remove(styleName);
		}
	}

	/**
	 * A missing file is created with the default font settings. Styles are loaded on both paths,
	 * even when reading or writing the properties throws.
	 */
	private void loadParameters() {
		try {
			if (userUIConfigFile.exists()) {
				parameters.load(new FileInputStream(userUIConfigFile));
			} else {
				setDefaultGridFont();
				parameters.store(new FileOutputStream(userUIConfigFile),
						"UI Setting Parameters");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		loadStyle(parameters);
	}

	@SuppressWarnings("unchecked")
	private void loadStyle(Properties parameters) {
		ConfigAssistant ca = ConfigAssistant.getDefault();
		ca.addLoaderByClass(
				new Class<?>[] { ColumnStyleProperty.class })
				.alias(ColumnStyleProperty.class);
		try {
			InputStream is = ResourceManager.getFileAsInputStream(
					UIParam.class, STYLE_FILE);
			// Replaces the whole bundled style map; the user overrides loaded next depend on it.
			styles = ((Map<String, ColumnStyleProperty>) ca.readConfig(is));
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 加载用户清单风格设置
		loadCustomStyle(parameters, LISTING_FONT_STYLE);
		// 加载用户定额风格设置
		loadCustomStyle(parameters, QUOTA_FONT_STYLE);
	}

	private void setDefaultGridFont() {
		parameters.setProperty(GRID_FONT_NAME, "宋体");
		parameters.setProperty(GRID_FONT_HEIGHT, "9");
		parameters.setProperty(GRID_ITEM_TEXT_HEIGHT, "12");
	}

	public String getParameter(String key) {
		return parameters.getProperty(key);
	}

	public int getInteger(String key) {
		String value = getParameter(key);
		return Integer.valueOf(value);
	}

	/**
	 * Every change rewrites the whole file immediately.
	 */
	public void setParameter(String key, String value) {
		parameters.setProperty(key, value);
		saveParameters();
	}

	private void saveParameters() {
		try {
			parameters.store(new FileOutputStream(userUIConfigFile),
					"UI Setting Parameters");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveDefaultGridFont() {
		setDefaultGridFont();
		saveParameters();
	}

	/**
	 * A null key is ignored and nothing is saved.
	 */
	public void removeParameter(String key) {
		if (key != null) {
			parameters.remove(key);
			saveParameters();
		}
	}
}
