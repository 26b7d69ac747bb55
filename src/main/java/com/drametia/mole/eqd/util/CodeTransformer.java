/*
 * Holds a code-to-code mapping, filled from a file of key=value lines or by map calls, and
 * translates codes through it. Codes with no mapped value get the F08 prefix instead.
 */
package com.drametia.mole.eqd.util;

import com.drametia.mole.eqd.exception.EqdParseException;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 核效归算出08清单材料可先载入材料原编号和08清单中对应编号进行翻译
 *
 */
public class CodeTransformer {

	private Map<String, String> codeMapping = new HashMap<>(20 * 1024);
	private static final String PREFIX = "F08";

	public String transform(String code) {
		String transformCode = codeMapping.get(code);
		// An empty mapped value also falls back to the prefix; for example, an unmapped "123"
		// becomes "F08123".
		if (StringUtil.isStringEmptyOrNull(transformCode)) {
			return PREFIX + code;
		} else {
			return transformCode;
		}
	}

	public void loadFrom(String path) {
		BufferedReader reader = null;
		String line = "";
		try {
			reader = new BufferedReader(new FileReader(path));
			while ((line = reader.readLine()) != null) {
				String[] split = line.split("=");
				// Only the value text before the first comma is kept, so "A=B,C" maps A to B. A
				// line without "=" throws an exception here, which is rethrown as
				// EqdParseException.
				codeMapping.put(split[0], split[1].split(",")[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new EqdParseException("材料编码映射文件读取失败,无法进行08清单工程导入");
		} finally {
			IOUtil.close(reader);
		}

	}
	
	public boolean isTranformed(String code){
		// True for any code without the prefix, including mapped codes that transform returned
		// unchanged.
		return !code.startsWith(PREFIX);
	}
	
	public void map(String code, String v3Code){
		codeMapping.put(code, v3Code);
	}

}
