/*
 * Properties are read and written as UTF-8 text, instead of the ISO-8859-1 that the stream forms
 * of load and store assume. IOExceptions are logged and reported through a null or false return
 * rather than thrown.
 */
package com.drametia.atom.comm.util;

import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;

/** Reading and writing of properties files (UTF-8). */
public class PropertyUtil {

	public static Properties getLocalProperty(String path) {
		File file = new File(path);
		// A missing path or a directory gives null, the same as a read error, so callers cannot
		// tell the two apart.
		if (!file.isFile()) {
			return null;
		}
		Properties properties = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			properties.load(new InputStreamReader(in, "UTF-8"));
			return properties;
		} catch (IOException e) {
			HyLogUtil.logError("properties not read from " + path + ": " + e.getMessage());
			return null;
		} finally {
			// Closing the underlying stream here also ends the reader wrapped around it.
			IOUtil.close(in);
		}
	}

	public static boolean saveProperties(String path, Properties properties) {
		File file = new File(path);
		File parent = file.getAbsoluteFile().getParentFile();
		// Missing parent directories are created first. The result of mkdirs is not checked, so a
		// failure surfaces as an IOException from the stream below.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// store flushes the writer itself, so closing only the raw stream afterwards loses no
			// text. The null comment means only the timestamp line heads the file.
			properties.store(new OutputStreamWriter(out, "UTF-8"), null);
			return true;
		} catch (IOException e) {
			HyLogUtil.logError("properties not saved to " + path + ": " + e.getMessage());
			return false;
		} finally {
			IOUtil.close(out);
		}
	}
}
