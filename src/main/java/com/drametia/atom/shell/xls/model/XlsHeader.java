/*
 * Describes a column by its name and aliases; matches decides whether a header cell's text stands
 * for it, and index records where it was found.
 */
package com.drametia.atom.shell.xls.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

/**
 * A column a sheet reader looks for: its name, the header texts that stand for it (comma
 * separated, the name itself counts too) and, once the sheet is read, its column.
 */
@XStreamAlias("XlsHeader")
public class XlsHeader {

	@XStreamAsAttribute
	private String name;

	@XStreamAsAttribute
	private String alias;

	/**
	 * Stays -1 until the column is located; XStream leaves it out when serializing.
	 */
	@XStreamOmitField
	private int index = -1;

	public XlsHeader() {
	}

	public XlsHeader(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean matches(String text) {
		if (text == null) {
			return false;
		}
		// Only the tested text loses its whitespace, while the name must match exactly and each
		// alias after trimming; so 项目 编码 matches 项目编码, and an empty or null text never matches.
		String t = text.replaceAll("\\s", "");
		if (t.length() == 0) {
			return false;
		}
		if (t.equals(name)) {
			return true;
		}
		if (alias != null) {
			for (String a : alias.split(",")) {
				if (t.equals(a.trim())) {
					return true;
				}
			}
		}
		return false;
	}

	public XlsHeader copy() {
		// The copy keeps the found column as its own field, so setting an index on it later does
		// not change the original.
		XlsHeader header = new XlsHeader(name, alias);
		header.setIndex(index);
		return header;
	}
}
