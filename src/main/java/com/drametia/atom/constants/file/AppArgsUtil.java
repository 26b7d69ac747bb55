/*
 * A flag keeps its dash as the JSON key. Tokens without a dash are skipped, and a flag followed by
 * another flag is dropped. For example, [-AT, 2, -X, -P, 9] gives {-AT:2, -P:9}.
 */
package com.drametia.atom.constants.file;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/** Reads program arguments of the form "-KEY value" (a key without a value is left out). */
public class AppArgsUtil {

	public static JSONObject processCommandLine(List<String> args) {
		JSONObject result = new JSONObject();
		if (args == null) {
			return result;
		}
		for (int i = 0; i < args.size(); i++) {
			String arg = args.get(i);
			if (arg == null || !arg.startsWith("-")) {
				continue;
			}
			// A dash followed by a digit counts as a value, so -AT -5 stores -5.
			if (i + 1 < args.size() && args.get(i + 1) != null && !isKey(args.get(i + 1))) {
				result.put(arg, args.get(i + 1));
				i++;
			}
		}
		return result;
	}

	private static boolean isKey(String arg) {
		return arg.length() > 1 && arg.startsWith("-") && !Character.isDigit(arg.charAt(1));
	}
}
