/*
 * Reads the whole file one byte at a time and returns "UTF-8" only if every multi-byte sequence is
 * complete and well formed; otherwise, and on a read error, it returns null. Pure ASCII and empty
 * files count as UTF-8.
 */
package com.drametia.support.chardet;

import com.drametia.support.tools.IOUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Tells whether a text file is UTF-8 (by its byte order mark or its byte sequences). */
public class FileCharsetDetector {

	public static String isUTF8Encoding(String path) {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(path));
			int b;
			int pending = 0;
			while ((b = in.read()) != -1) {
				if (pending > 0) {
					if ((b & 0xC0) != 0x80) {
						return null;
					}
					pending--;
				} else if (b >= 0x80) {
					// Lead bytes set the number of continuation bytes: 0xC2-0xDF one, 0xE0-0xEF
					// two, 0xF0-0xF4 three; 0xC0, 0xC1, stray continuations and 0xF5 upward fail.
					// E4 B8 AD passes.
					if ((b & 0xE0) == 0xC0 && b >= 0xC2) {
						pending = 1;
					} else if ((b & 0xF0) == 0xE0) {
						pending = 2;
					} else if ((b & 0xF8) == 0xF0 && b <= 0xF4) {
						pending = 3;
					} else {
						return null;
					}
				}
			}
			return pending == 0 ? "UTF-8" : null;
		} catch (IOException e) {
			return null;
		} finally {
			IOUtil.close(in);
		}
	}
}
