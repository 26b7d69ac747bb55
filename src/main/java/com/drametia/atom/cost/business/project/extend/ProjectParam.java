/*
 * Stores a project's settings in an insertion-ordered map of named values. Its typed readers
 * convert values or fall back to defaults instead of failing. Separate maps hold rounding
 * precisions by "Class.Field" key, audit precisions that fall back to the normal ones, and
 * precisions by unit of measure that win over the field precision in getUnitPre. Item keys come
 * from the item's simple class name, or "Project" for null. Maps are recreated when null, and the
 * project link is transient, so it must be set again after deserialization.
 */
package com.drametia.atom.cost.business.project.extend;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.tz.GCTZManager;

/** The parameters of one project: named values, the precisions it rounds to and its feature templates. */
public class ProjectParam implements IProjectParam {

	/**
	 * Key of the flag for listings rounding by unit precision; it is stored as an ordinary boolean
	 * parameter.
	 */
	public static final String LISTING_USED_UNIT_PRE = "LISTING_USED_UNIT_PRE";

	public static final String QUOTA_USED_UNIT_PRE = "QUOTA_USED_UNIT_PRE";

	/**
	 * Fallback for any field with no precision set that is not a quantity.
	 */
	private static final int DEFAULT_PRECISION = 2;

	/**
	 * Fallback for quantity fields, meaning a key of "Qty" or one ending in ".Qty".
	 */
	private static final int DEFAULT_QTY_PRECISION = 3;

	/**
	 * A LinkedHashMap keeps parameters in the order they were first put.
	 */
	private Map<String, Object> params = new LinkedHashMap<String, Object>();

	private Map<String, Integer> precisions = new HashMap<String, Integer>();

	private Map<String, Integer> auditPrecisions = new HashMap<String, Integer>();

	private Map<String, Integer> unitPrecisions = new HashMap<String, Integer>();

	private GCTZManager tzManager;

	/**
	 * Transient fields are not kept by Java serialization, so this is null after deserialization
	 * until setProject is called.
	 */
	private transient Project project;

	/**
	 * All parameter access goes through this method so that a null map becomes an empty one
	 * instead of causing a NullPointerException.
	 */
	private Map<String, Object> getParams() {
		if (params == null) {
			params = new LinkedHashMap<String, Object>();
		}
		return params;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public GCTZManager getTzManager() {
		return tzManager;
	}

	public void setTzManager(GCTZManager tzManager) {
		this.tzManager = tzManager;
	}

	public boolean getBoolParam(String key) {
		return getBoolParam(key, false);
	}

	public boolean getBoolParam(String key, boolean defValue) {
		Object value = getParams().get(key);
		// A stored Boolean is returned as is, and a String is parsed, so "TRUE" gives true but
		// "yes" gives false. Anything else, or a missing key, gives defValue.
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof String) {
			return Boolean.parseBoolean((String) value);
		}
		return defValue;
	}

	public void setBoolParam(String key, boolean value) {
		getParams().put(key, Boolean.valueOf(value));
	}

	public String getStringParam(String key) {
		return getStringParam(key, null);
	}

	public String getStringParam(String key, String defValue) {
		Object value = getParams().get(key);
		// Any stored object is turned into text with toString, so Boolean true gives "true". Only
		// a missing key or a null value gives defValue.
		return value == null ? defValue : value.toString();
	}

	public void setStringParam(String key, String value) {
		getParams().put(key, value);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Double> getMapParam(String key) {
		Object value = getParams().get(key);
		// Returns null for a missing key or a value that is not a map; the map's entries are not
		// checked to be Doubles.
		return value instanceof Map ? (Map<String, Double>) value : null;
	}

	public void setMapParam(String key, Map<String, Double> value) {
		getParams().put(key, value);
	}

	public Object getObjectParam(String key) {
		return getParams().get(key);
	}

	public void setObjectParam(String key, Object value) {
		getParams().put(key, value);
	}

	public boolean hasKey(String key) {
		return getParams().containsKey(key);
	}

	public void clearKey(String key) {
		getParams().remove(key);
	}

	/**
	 * Sets the precision for a key such as "Project.Total"; a later call replaces an earlier one.
	 */
	public void setPrecision(String key, int precision) {
		if (precisions == null) {
			precisions = new HashMap<String, Integer>();
		}
		precisions.put(key, Integer.valueOf(precision));
	}

	public void setAuditPrecision(String key, int precision) {
		if (auditPrecisions == null) {
			auditPrecisions = new HashMap<String, Integer>();
		}
		auditPrecisions.put(key, Integer.valueOf(precision));
	}

	public void setUnitPrecision(String unit, int precision) {
		if (unitPrecisions == null) {
			unitPrecisions = new HashMap<String, Integer>();
		}
		unitPrecisions.put(unit, Integer.valueOf(precision));
	}

	/** The precision of a "Class.Field" key, e.g. "Project.Total"; quantities default to 3 places, the rest to 2. */
	public int getPrecision(String key) {
		// With nothing set, "Quota.Qty" gives 3 and "Quota.Total" gives 2.
		Integer value = precisions == null ? null : precisions.get(key);
		if (value != null) {
			return value.intValue();
		}
		return defaultPrecision(key);
	}

	public int getPrecision(IBaseItem item, String field) {
		return getPrecision(keyOf(item, field));
	}

	public int getAuditPrecision(String key) {
		Integer value = auditPrecisions == null ? null : auditPrecisions.get(key);
		// Falls back to getPrecision, defaults included, so an unset audit key gives the same
		// precision as the normal one.
		return value != null ? value.intValue() : getPrecision(key);
	}

	public int getAuditPrecision(IBaseItem item, String field) {
		return getAuditPrecision(keyOf(item, field));
	}

	/** The precision of a field by the unit of measure when a precision is set for that unit, else by the field. */
	public int getUnitPre(IBaseItem item, String field, String unit) {
		// A null unit, or a unit with no precision set, falls through to the field precision. For
		// example, if unit "t" is set to 4, every field measured in "t" gets 4.
		Integer value = unit == null || unitPrecisions == null ? null : unitPrecisions.get(unit);
		if (value != null) {
			return value.intValue();
		}
		return getPrecision(item, field);
	}

	public boolean isListingUsedUnitPre() {
		return getBoolParam(LISTING_USED_UNIT_PRE, false);
	}

	public void setListingUsedUnitPre(boolean used) {
		setBoolParam(LISTING_USED_UNIT_PRE, used);
	}

	public boolean isQuotaUsedUnitPre() {
		return getBoolParam(QUOTA_USED_UNIT_PRE, false);
	}

	public void setQuotaUsedUnitPre(boolean used) {
		setBoolParam(QUOTA_USED_UNIT_PRE, used);
	}

	private static String keyOf(IBaseItem item, String field) {
		// Uses the runtime class's simple name, so a subclass has keys of its own. For example, a
		// subclass named Foo reads "Foo.Total", not its parent's key.
		String owner = item == null ? "Project" : item.getClass().getSimpleName();
		return owner + "." + field;
	}

	private static int defaultPrecision(String key) {
		// Matches by suffix, so "Quota.Qty" counts as a quantity but "Quota.QtyExpr" does not.
		if (key != null && (key.endsWith(".Qty") || key.equals("Qty"))) {
			return DEFAULT_QTY_PRECISION;
		}
		return DEFAULT_PRECISION;
	}
}
