/*
 * Default methods let an implementation of callback turn a parsed request into typed arguments.
 * They then run its own public method of the requested name by reflection and render the result as
 * text.
 */
package com.drametia.support.sharememeory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tuple.Tuple;

import java.util.Collection;
import java.util.Map;

/** A service answering requests of the channel. A request is the JSON text {"methodName": m, "params": [{"type": t, "value": v}, ...]} with t one of string, int, long, boolean, double; the answer is the text of the called method's result (null for none). */
public interface ISMCallback {

	String callback(String args);

	default Tuple<Class<?>[], Object[]> pareseJsonParam(JSONObject request) {
		JSONArray params = request == null ? null : request.getJSONArray("params");
		int size = params == null ? 0 : params.size();
		Class<?>[] types = new Class<?>[size];
		Object[] values = new Object[size];
		for (int i = 0; i < size; i++) {
			JSONObject param = params.getJSONObject(i);
			String type = param.getString("type");
			String value = param.getString("value");
			// Each param becomes a boxed value. A value that is not a number throws
			// NumberFormatException for int, long or double. A missing boolean value becomes
			// false, and any other type, or none, is passed as a string.
			if ("int".equals(type)) {
				types[i] = Integer.class;
				values[i] = value == null ? null : Integer.valueOf(value);
			} else if ("long".equals(type)) {
				types[i] = Long.class;
				values[i] = value == null ? null : Long.valueOf(value);
			} else if ("boolean".equals(type)) {
				types[i] = Boolean.class;
				values[i] = Boolean.valueOf(value);
			} else if ("double".equals(type)) {
				types[i] = Double.class;
				values[i] = value == null ? null : Double.valueOf(value);
			} else {
				types[i] = String.class;
				values[i] = value;
			}
		}
		return Tuple.<Class<?>[], Object[]> of(types, values);
	}

	default String getValue(String methodName, Tuple<Class<?>[], Object[]> params) {
		Object[] values = params == null || params.right() == null ? new Object[0] : params.right();
		// Only the values are used: the method is chosen by the runtime types of the arguments
		// (see ClassUtil.accepts). So an int param matches a method taking int or Integer, but not
		// long.
		Object result = ClassUtil.invokeMethod(this, methodName, values);
		if (result == null) {
			return null;
		}
		// Maps, collections and arrays go out as JSON text; anything else goes through
		// String.valueOf.
		if (result instanceof Map || result instanceof Collection || result.getClass().isArray()) {
			return JSON.toJSONString(result);
		}
		return String.valueOf(result);
	}
}
