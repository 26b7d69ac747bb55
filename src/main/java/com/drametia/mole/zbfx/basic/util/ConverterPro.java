/*
 * Helpers for XStream converters that turn a missing attribute into an empty string when reading
 * and a null value into an empty string when writing, so null never reaches the XML.
 */
package com.drametia.mole.zbfx.basic.util;

import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XMLConverter的辅助性类
 */
public class ConverterPro {
	/**
	 * 读取节点属性值，属性不存在时返回空串
	 * @param reader
	 * @param name 属性名
	 */
	public String readString(HierarchicalStreamReader reader, String name) {
		String val = reader.getAttribute(name);
		if (val == null) val = "";
		return val;
	}

	/** 输出XML的属性值 */
	public void writeAttr(HierarchicalStreamWriter writer, String name, String value) {
		value = value == null ? "" : value;
		writer.addAttribute(name, value);
	}
}
