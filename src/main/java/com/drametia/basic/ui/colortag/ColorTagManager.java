/*
 * Keeps one shared, ordered map from tag name to "r,g,b" text, replaced as a whole by load.
 * getColorTags hands out the live map, so every holder sees a later load or any change made by a
 * caller.
 */
package com.drametia.basic.ui.colortag;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The colour tags users can give rows: name and "r,g,b" colour, loaded from a colour tag scheme
 * (&lt;ColorTags&gt;&lt;ColorTag name="..." rgb="255,0,0"/&gt;...&lt;/ColorTags&gt;).
 */
public class ColorTagManager {

	private static ColorTagManager colorTagMgr;

	/**
	 * Keeps scheme order. For a duplicate name the later rgb wins, but the entry keeps the
	 * position of its first occurrence.
	 */
	private final Map<String, String> colorTags = new LinkedHashMap<String, String>();

	public static synchronized ColorTagManager getColorTagMgr() {
		if (colorTagMgr == null) {
			colorTagMgr = new ColorTagManager();
		}
		return colorTagMgr;
	}

	/** Replaces the tags by those of the scheme file; keeps them when the file cannot be read. */
	public void load(File schemeFile) {
		if (schemeFile == null || !schemeFile.isFile()) {
			return;
		}
		try {
			Document document = new SAXReader().read(schemeFile);
			// The file is parsed into a separate map first, so a parse failure leaves the current
			// tags untouched.
			Map<String, String> loaded = new LinkedHashMap<String, String>();
			for (Iterator<Element> it = document.getRootElement().elementIterator(); it.hasNext();) {
				Element element = it.next();
				String name = element.attributeValue("name");
				String rgb = element.attributeValue("rgb");
				// Elements lacking either attribute are skipped; the name of the child element
				// itself is not checked.
				if (name != null && rgb != null) {
					loaded.put(name, rgb);
				}
			}
			colorTags.clear();
			colorTags.putAll(loaded);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Tag names with their "r,g,b" colours, in scheme order. */
	public Map<String, String> getColorTags() {
		return colorTags;
	}
}
