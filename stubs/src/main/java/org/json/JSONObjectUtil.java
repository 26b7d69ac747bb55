// Stands in for the org.json.JSONObjectUtil helper of a library no registry serves; works over fastjson objects.
package org.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Null-safe reads of fastjson objects. */
public class JSONObjectUtil {

	/** The value as text, or null when the object or the key is missing. */
	public static String getString(JSONObject object, String key) {
		if (object == null || key == null || !object.containsKey(key)) {
			return null;
		}
		return object.getString(key);
	}

	/** The value as a long, 0 when missing or not a number. */
	public static long getLong(JSONObject object, String key) {
		if (object == null || key == null || object.get(key) == null) {
			return 0L;
		}
		try {
			Long value = object.getLong(key);
			return value == null ? 0L : value.longValue();
		} catch (RuntimeException e) {
			return 0L;
		}
	}

	/** The value as an array (an array written as text is parsed), or null when missing or no array. */
	public static JSONArray getJSONArray(JSONObject object, String key) {
		if (object == null || key == null) {
			return null;
		}
		Object value = object.get(key);
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		if (value instanceof String) {
			try {
				Object parsed = JSON.parse((String) value);
				return parsed instanceof JSONArray ? (JSONArray) parsed : null;
			} catch (RuntimeException e) {
				return null;
			}
		}
		return null;
	}
}
