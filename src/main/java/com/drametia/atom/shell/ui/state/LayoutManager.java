/*
 * Keeps UI layout values in one Properties file that is read once, when the shared instance is
 * first created, and written back only after a value has really changed. Callers read and set
 * values freely, then call saveWhenModified to persist them.
 */
package com.drametia.atom.shell.ui.state;

import com.drametia.atom.systemparam.SystemPathInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** Remembers UI layout values (column widths, sash weights ...) between sessions in the user data folder. */
public class LayoutManager {

	private static final String FILE_NAME = "layout.properties";

	private static LayoutManager instance;

	private Properties values = new Properties();

	/**
	 * Set by setValue only on a real change and cleared only after a successful store, so a failed
	 * save is tried again on the next call.
	 */
	private boolean modified;

	private File file;

	private LayoutManager(File file) {
		this.file = file;
		load();
	}

	public static synchronized LayoutManager getInstance() {
		if (instance == null) {
			instance = new LayoutManager(new File(SystemPathInfo.getUserDataFilePath(), FILE_NAME));
		}
		return instance;
	}

	private void load() {
		// A missing file leaves the values empty; read errors are printed, not thrown.
		if (!file.isFile()) {
			return;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			values.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(in);
		}
	}

	public String getValue(String key) {
		return values.getProperty(key);
	}

	public String getValue(String key, String defaultValue) {
		return values.getProperty(key, defaultValue);
	}

	public void setValue(String key, String value) {
		String old = values.getProperty(key);
		// Setting the same value, or null on a missing key, changes nothing and does not mark the
		// manager modified; null on an existing key removes it.
		if (value == null ? old == null : value.equals(old)) {
			return;
		}
		if (value == null) {
			values.remove(key);
		} else {
			values.setProperty(key, value);
		}
		modified = true;
	}

	public boolean isModified() {
		return modified;
	}

	public void saveWhenModified() {
		if (!modified) {
			return;
		}
		OutputStream out = null;
		try {
			// Creates the user data folder on the first save; the whole property set is rewritten
			// each time.
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			values.store(out, "layout");
			modified = false;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
