package com.drametia.mole.query.conf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps old material codes of a quota file to the current codes, from a key=value file (only the
 * part of a value before the first comma counts). Unlike the EQD transformer it gives "" for an
 * unmapped code, so callers can fall back to their own rule, and a missing file only leaves the
 * mapping empty.
 */
public class CodeTransformer {
	private Map<String, String> codeMapping = new HashMap<String, String>();

	/** The mapped code, "" when the code is not mapped. */
	public String transform(String code) {
		String mapped = code == null ? null : codeMapping.get(code.trim());
		return mapped == null ? "" : mapped;
	}

	/** Adds the mappings of the file; lines without "=" are skipped. */
	public void loadFrom(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "GBK"));
			String line;
			while ((line = reader.readLine()) != null) {
				int index = line.indexOf('=');
				if (index <= 0) {
					continue;
				}
				String key = line.substring(0, index).trim();
				String value = line.substring(index + 1).split(",")[0].trim();
				if (key.length() > 0 && value.length() > 0) {
					codeMapping.put(key, value);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
