/*
 * Loads a grid scheme by name into a GridProperty. readScheme first looks for a file through
 * findSchemeFile, then falls back to a classpath resource, and parses whichever it finds with
 * dom4j. fill copies the root's name and each column element's attributes into ColumnProperty
 * objects, using defaults for missing attributes. Any failure is printed and swallowed, and the
 * result keeps whatever was filled before it.
 */
package com.drametia.basic.ui.grid;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.theme.ThemeManager;

/**
 * Reads grid schemes. A scheme file is searched in the user's grid scheme folder, then in the default one
 * (both given by the grid UI provider), then on the classpath under gridscheme/. Its form:
 * <pre>
 * &lt;GridScheme name="..."&gt;
 *   &lt;column field="name" title="名称" width="120" align="left" visible="true" tree="true"
 *           editable="false" check="false" style="..."/&gt;
 * &lt;/GridScheme&gt;
 * </pre>
 */
public class ColumnPropertyPersistent {

	/** The scheme of that file name; a scheme without columns when no file is found. */
	public GridProperty readScheme(String schemeName) {
		// The requested name is set first, so the result carries it even when nothing is read or
		// the root has no name attribute.
		GridProperty property = new GridProperty();
		property.setName(schemeName);
		if (schemeName == null) {
			return property;
		}
		try {
			Document document = null;
			File file = findSchemeFile(schemeName);
			if (file != null) {
				document = new SAXReader().read(file);
			} else {
				InputStream is = ColumnPropertyPersistent.class.getClassLoader().getResourceAsStream("gridscheme/" + schemeName);
				if (is != null) {
					try {
						document = new SAXReader().read(is);
					} finally {
						// Closed in finally so the stream is released even when parsing throws.
						is.close();
					}
				}
			}
			if (document != null) {
				fill(property, document.getRootElement());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return property;
	}

	private File findSchemeFile(String schemeName) {
		IGridUIService provider = ThemeManager.getInstance().getGridUIProvider();
		if (provider == null) {
			return null;
		}
		// The user folder is checked first, so a user's file overrides a default file of the same
		// name.
		String[] folders = { provider.getUserGridSchemaPath(), provider.getDefaultGridSchemaPath() };
		for (String folder : folders) {
			if (folder == null) {
				continue;
			}
			File file = new File(folder, schemeName);
			if (file.isFile()) {
				return file;
			}
		}
		return null;
	}

	private void fill(GridProperty property, Element root) {
		String name = root.attributeValue("name");
		if (name != null) {
			property.setName(name);
		}
		for (Iterator<Element> it = root.elementIterator(); it.hasNext();) {
			Element element = it.next();
			// The name match ignores case, so Column or COLUMN also count; other child elements
			// are skipped.
			if (!"column".equalsIgnoreCase(element.getName())) {
				continue;
			}
			ColumnProperty column = new ColumnProperty();
			column.setFieldName(element.attributeValue("field"));
			// A missing title falls back to the field name, which may itself be null.
			column.setTitle(attr(element, "title", column.getFieldName()));
			// Surrounding spaces are trimmed. A non-numeric width throws NumberFormatException and
			// stops the remaining columns from being read.
			column.setWidth(Integer.parseInt(attr(element, "width", "80").trim()));
			column.setAlignment(attr(element, "align", "left"));
			column.setStyleName(element.attributeValue("style"));
			// Boolean.parseBoolean is true only for "true" in any case, so text such as "yes" or
			// "1" reads as false.
			column.setVisible(Boolean.parseBoolean(attr(element, "visible", "true")));
			column.setTree(Boolean.parseBoolean(attr(element, "tree", "false")));
			column.setEditable(Boolean.parseBoolean(attr(element, "editable", "false")));
			column.setCheck(Boolean.parseBoolean(attr(element, "check", "false")));
			property.addColumn(column);
		}
	}

	private static String attr(Element element, String name, String def) {
		String value = element.attributeValue(name);
		return value == null ? def : value;
	}
}
