/*
 * Base of the value accessors used by the grids: subclasses read and write a row object's value by
 * field name and report what to redraw. This class also keeps a map from outside names to field
 * names.
 */
package com.drametia.basic.ui.grid.dataviewer;

import java.util.HashMap;
import java.util.Map;

/** Reads and writes the cell values of row objects by field name, for grids and report data sources. */
public abstract class AbstractDataViewer {

	/** What a grid must redraw after a value was written. */
	public enum RefreshType {
		NONE, ROW, TABLE;
	}

	/**
	 * Only grows; setFieldColumnNameMapping adds or overwrites entries and never removes them.
	 */
	private final Map<String, String> fieldColumnNameMapping = new HashMap<String, String>();

	/** The value shown in the cell of the field. */
	public abstract Object getFieldValue(Object obj, String fieldName);

	/** Writes the edited value into the field and says what to redraw. */
	public abstract RefreshType setFieldValue(Object obj, String fieldName, Object value);

	/** The value an editor starts with; the shown value unless a viewer edits another form. */
	public Object getFieldEditValue(Object obj, String fieldName) {
		return getFieldValue(obj, fieldName);
	}

	/** Adds mappings from outside names (report fields, column names) to field names. */
	public void setFieldColumnNameMapping(Map<String, String> mapping) {
		if (mapping != null) {
			fieldColumnNameMapping.putAll(mapping);
		}
	}

	/** The field name an outside name maps to; the name itself when it has no mapping. */
	public String getFieldName(String columnName) {
		// Example: with "amount" mapped to "listing.total", getFieldName("amount") gives
		// "listing.total", and the unmapped "code" gives "code".
		String fieldName = fieldColumnNameMapping.get(columnName);
		return fieldName == null ? columnName : fieldName;
	}
}
