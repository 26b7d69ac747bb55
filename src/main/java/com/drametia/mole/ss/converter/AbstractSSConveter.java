/*
 * Base for XStream converters that share an SSInfoHolder passed in at construction, with helpers
 * that read the current node's attributes and defaults.
 */
package com.drametia.mole.ss.converter;

import com.drametia.mole.ss.util.SSInfoHolder;
import com.drametia.support.tools.NumberUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public abstract class AbstractSSConveter implements Converter {

	protected SSInfoHolder infoHolder;

	public AbstractSSConveter(SSInfoHolder infoHolder) {
		this.infoHolder = infoHolder;
	}

	protected String readString(HierarchicalStreamReader reader, String key) {
		String value = reader.getAttribute(key);
		// A missing attribute yields an empty string, and values are trimmed.
		return value == null ? "" : value.trim();
	}

	protected double readDouble(HierarchicalStreamReader reader, String key) {
		String value = readString(reader, key);
		// A missing or non-numeric value yields 0; " 2.5 " is trimmed and gives 2.5.
		if (NumberUtil.isDouble(value))
			return Double.valueOf(value);

		return 0;
	}

	protected boolean readBoolean(HierarchicalStreamReader reader, String key) {
		String value = reader.getAttribute(key);
		// Only "T" in any case is true; a missing attribute is false.
		return "T".equalsIgnoreCase(value);
	}

	protected String getCurrentNodeName(HierarchicalStreamReader reader) {
		return reader.getNodeName().toUpperCase();
	}
}
