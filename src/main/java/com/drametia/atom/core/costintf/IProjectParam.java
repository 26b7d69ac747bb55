/*
 * A key-based parameter store with typed getters and setters, a key check and clearing, and
 * precision lookups.
 */
package com.drametia.atom.core.costintf;

import java.util.Map;

/** Parameters of a project: named switches, strings, maps and the precisions its calculation rounds to. */
public interface IProjectParam {

	public boolean getBoolParam(String key);

	public boolean getBoolParam(String key, boolean defValue);

	public void setBoolParam(String key, boolean value);

	public String getStringParam(String key);

	public String getStringParam(String key, String defValue);

	public void setStringParam(String key, String value);

	public Map<String, Double> getMapParam(String key);

	public void setMapParam(String key, Map<String, Double> value);

	public boolean hasKey(String key);

	public void clearKey(String key);

	public int getPrecision(String key);

	public int getPrecision(IBaseItem item, String field);

	/**
	 * Tree nodes go to the item-based lookup. Any other object uses the key SimpleClassName.field,
	 * so a Foo with field qty uses Foo.qty. A null item throws NullPointerException.
	 */
	public default int getPrecision(Object item, String field) {
		if (item instanceof IBaseItem) {
			return getPrecision((IBaseItem) item, field);
		}
		return getPrecision(item.getClass().getSimpleName() + "." + field);
	}

	public int getAuditPrecision(String key);

	public int getUnitPre(IBaseItem item, String field, String unit);

	public boolean isQuotaUsedUnitPre();
}
