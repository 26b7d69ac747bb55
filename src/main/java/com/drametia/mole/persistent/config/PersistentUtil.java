/*
 * Central XStream setup for saving and loading. Every XStream built here uses one shared
 * CompositeClassLoader, default security with the com.drametia package tree allowed, and the
 * survey's short names. registerClassLoader adds further loaders so that classes defined elsewhere
 * can be resolved when reading. The load methods read UTF-8 and turn XStream failures into
 * IOException. The save methods create missing parent folders, write UTF-8 and flush, and leave
 * closing to whoever opened the stream.
 */
package com.drametia.mole.persistent.config;

import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Reads and writes the program's objects as UTF-8 XStream XML, resolving classes through the
 * class loaders the plug-ins register.
 */
public class PersistentUtil {
	public static final String ENCODING = "UTF-8";

	/**
	 * Static and shared by every XStream made here, so a loader registered once serves all later
	 * reads and writes.
	 */
	private static CompositeClassLoader classLoader = new CompositeClassLoader();

	static {
		classLoader.add(PersistentUtil.class.getClassLoader());
	}

	public static void registerClassLoader(ClassLoader loader) {
		// A null loader is ignored, and adding the same loader twice is not checked here.
		if (loader != null) {
			classLoader.add(loader);
		}
	}

	/** A new XStream for the program's classes; the survey is written with its short names. */
	public static XStream getXStream() {
		// A new instance is made on each call, so aliases or permissions one caller adds do not
		// reach other callers.
		XStream xs = new XStream();
		xs.setClassLoader(classLoader);
		// Default security starts by denying all types, so it has to come before the wildcard
		// allowance; calling it afterwards would clear that allowance.
		XStream.setupDefaultSecurity(xs);
		xs.allowTypesByWildcard(new String[] { "com.drametia.**" });
		configSurvey(xs);
		return xs;
	}

	/**
	 * The short names of the project survey, the same a survey file is read with. The survey's
	 * owner is left out, so a survey file or header never carries the project itself.
	 */
	public static void configSurvey(XStream xStream) {
		xStream.alias("Survey", Survey.class);
		xStream.omitField(Survey.class, "owner");
		xStream.alias("SurItem", SurveyItem.class);
		// These fields are written as XML attributes, and the aliasAttribute calls below shorten
		// their names; for example, a SurveyItem's name becomes the nm attribute.
		xStream.useAttributeFor(SurveyItem.class, "level");
		xStream.useAttributeFor(SurveyItem.class, "name");
		xStream.useAttributeFor(SurveyItem.class, "value");
		xStream.useAttributeFor(SurveyItem.class, "editValue");
		xStream.useAttributeFor(SurveyItem.class, "classType");
		xStream.useAttributeFor(SurveyItem.class, "unit");
		xStream.useAttributeFor(SurveyItem.class, "readOnly");
		xStream.useAttributeFor(SurveyItem.class, "visible");
		xStream.useAttributeFor(SurveyItem.class, "system");
		xStream.useAttributeFor(SurveyItem.class, "addToSummary");
		xStream.aliasAttribute(Survey.class, "surveyItems", "surItems");
		xStream.aliasAttribute(SurveyItem.class, "level", "lvl");
		xStream.aliasAttribute(SurveyItem.class, "name", "nm");
		xStream.aliasAttribute(SurveyItem.class, "value", "val");
		xStream.aliasAttribute(SurveyItem.class, "editValue", "eVal");
		xStream.aliasAttribute(SurveyItem.class, "classType", "type");
		xStream.aliasAttribute(SurveyItem.class, "unit", "un");
		xStream.aliasAttribute(SurveyItem.class, "readOnly", "ro");
		xStream.aliasAttribute(SurveyItem.class, "visible", "vis");
		xStream.aliasAttribute(SurveyItem.class, "system", "sys");
		xStream.aliasAttribute(SurveyItem.class, "addToSummary", "add");
	}

	public static Object loadFromXML(InputStream is) throws IOException {
		return loadFromXML(getXStream(), is);
	}

	public static Object loadFromXML(File file) throws IOException {
		return loadFromXML(getXStream(), file);
	}

	public static Object loadFromXML(XStream xs, File file) throws IOException {
		// The stream is closed even when reading throws.
		InputStream is = new FileInputStream(file);
		try {
			return loadFromXML(xs, is);
		} finally {
			is.close();
		}
	}

	/** Reads one object; a malformed document is reported as an IOException. */
	public static Object loadFromXML(XStream xs, InputStream is) throws IOException {
		// A null stream is reported as a missing file rather than a NullPointerException.
		if (is == null) {
			throw new IOException("文件不存在");
		}
		// Allowed again here because callers may pass an XStream that getXStream did not build.
		xs.allowTypesByWildcard(new String[] { "com.drametia.**" });
		// The reader is not closed here. The stream's owner closes it, as the File overload does
		// in its finally block.
		Reader reader = new BufferedReader(new InputStreamReader(is, ENCODING));
		try {
			return xs.fromXML(reader);
		} catch (XStreamException e) {
			// The cause is kept, so the XStream error stays in the stack trace.
			throw new IOException("文件格式错误：" + e.getMessage(), e);
		}
	}

	public static void saveToXML(Object obj, File file) throws IOException {
		saveToXML(getXStream(), obj, file);
	}

	public static void saveToXML(XStream xs, Object obj, File file) throws IOException {
		File parent = file.getParentFile();
		// Missing parent folders are created first. The mkdirs result is not checked, so a failure
		// appears only when the FileOutputStream is opened.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream os = new FileOutputStream(file);
		try {
			saveToXML(xs, obj, os);
		} finally {
			os.close();
		}
	}

	public static void saveToXML(XStream xs, Object obj, OutputStream os) throws IOException {
		Writer writer = new BufferedWriter(new OutputStreamWriter(os, ENCODING));
		try {
			xs.toXML(obj, writer);
		} catch (XStreamException e) {
			throw new IOException("保存失败：" + e.getMessage(), e);
		}
		// Flushed but not closed, which leaves the stream to the caller. Without the flush,
		// buffered text could stay unwritten when the caller closes the raw stream. The flush is
		// reached only if toXML succeeded.
		writer.flush();
	}
}
