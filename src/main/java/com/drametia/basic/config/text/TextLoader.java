/*
 * Writes a whole string to a file in a fixed charset, replacing any earlier content and creating
 * missing parent folders; failures are printed and reported as false rather than thrown.
 */
package com.drametia.basic.config.text;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes a whole text file in one charset. */
public class TextLoader {

	private final String path;
	private final String charset;

	public TextLoader(String path, String charset) {
		this.path = path;
		// A null charset falls back to UTF-8.
		this.charset = charset == null ? "UTF-8" : charset;
	}

	/** Writes the text over the file; false when it cannot be written. */
	public boolean writeStr(String text) {
		File file = new File(path);
		if (file.getParentFile() != null) {
			// The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
			// fails and the method returns false.
			file.getParentFile().mkdirs();
		}
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			// Null text writes an empty file. An unknown charset makes getBytes throw
			// UnsupportedEncodingException, which is an IOException, so the result is false.
			os.write((text == null ? "" : text).getBytes(charset));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
