/*
 * Wraps one XStream whose type permissions start from deny-all and are widened by a fixed
 * whitelist and by every class passed to the alias and mark methods. Each of those methods also
 * adds the class's loader to a composite class loader, so classes named in the XML can be both
 * resolved and permitted. Aliases must be registered before readConfig, and saveToXML uses the
 * same mappings, so one assistant reads back what it wrote. getDefault hands out a shared instance
 * whose configuration keeps growing as callers add to it.
 */
package com.drametia.basic.config.xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

/**
 * Reads and writes XML configuration files through XStream. The element, field and attribute names of
 * a file are set with the fluent alias methods before reading; classes are loaded through the class
 * loaders given by addLoaderByClass (the plug-ins that own the classes).
 */
public class ConfigAssistant {

	/**
	 * Created lazily by getDefault.
	 */
	private static ConfigAssistant defaultAssistant;

	private final XStream xstream;
	/**
	 * Starts with this class's loader and grows as classes are registered; loaders are never
	 * removed.
	 */
	private final CompositeClassLoader classLoader = new CompositeClassLoader();

	public ConfigAssistant() {
		xstream = new XStream(new DomDriver());
		classLoader.add(ConfigAssistant.class.getClassLoader());
		xstream.setClassLoader(classLoader);
		// NoTypePermission.NONE first denies every type, so only the types permitted after it can
		// be read.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		// Any Collection or Map implementation is allowed, as are types under com.drametia,
		// java.util and java.math by wildcard ("**" includes subpackages).
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypes(new Class[] { String.class, StringBuffer.class, StringBuilder.class, java.io.File.class,
				java.sql.Date.class, java.sql.Timestamp.class, org.eclipse.swt.graphics.RGB.class });
		xstream.allowTypesByWildcard(new String[] { "com.drametia.**", "java.util.**", "java.math.**" });
		// Elements with no matching field are skipped instead of failing the read, so files with
		// extra elements still load.
		xstream.ignoreUnknownElements();
	}

	/** The shared assistant; aliases set on it stay for later users. */
	public static synchronized ConfigAssistant getDefault() {
		// Synchronized so that concurrent first calls still create a single instance.
		if (defaultAssistant == null) {
			defaultAssistant = new ConfigAssistant();
		}
		return defaultAssistant;
	}

	/** Loads classes through the class loaders of these classes too. */
	public ConfigAssistant addLoaderByClass(Class<?>... classes) {
		for (Class<?> cls : classes) {
			// Classes loaded by the bootstrap loader have a null loader and are skipped.
			if (cls != null && cls.getClassLoader() != null) {
				classLoader.add(cls.getClassLoader());
			}
		}
		return this;
	}

	private void allow(Class<?> cls) {
		// Permits exactly this class, not its subclasses.
		xstream.allowTypes(new Class[] { cls });
		if (cls.getClassLoader() != null) {
			classLoader.add(cls.getClassLoader());
		}
	}

	/** The class is written as an element named after its simple name. */
	public ConfigAssistant alias(Class<?> cls) {
		// Example: a class com.x.Foo is read and written as the element <Foo>.
		return alias(cls, cls.getSimpleName());
	}

	public ConfigAssistant alias(Class<?> cls, String name) {
		allow(cls);
		xstream.alias(name, cls);
		return this;
	}

	/** Like alias(Class), and reads the XStream annotations of the class. */
	public ConfigAssistant autoAlias(Class<?> cls) {
		alias(cls);
		xstream.processAnnotations(cls);
		return this;
	}

	/** Reads the XStream annotations (aliases, attributes, implicit collections) of the classes. */
	public ConfigAssistant autoMark(Class<?>... classes) {
		for (Class<?> cls : classes) {
			allow(cls);
		}
		xstream.processAnnotations(classes);
		return this;
	}

	/** Names the field's element. */
	public ConfigAssistant aliasField(Class<?> cls, String fieldName, String alias) {
		allow(cls);
		xstream.aliasField(alias, cls, fieldName);
		return this;
	}

	/** Names the field; a field of a simple value is written as an attribute, a collection as an element. */
	public ConfigAssistant aliasAttr(Class<?> cls, String fieldName, String alias) {
		allow(cls);
		// Example: an int or String field "id" aliased "ID" becomes the attribute ID="..."; a List
		// field becomes a child element <ID>.
		if (isSimpleField(cls, fieldName)) {
			xstream.useAttributeFor(cls, fieldName);
			xstream.aliasAttribute(cls, fieldName, alias);
		} else {
			xstream.aliasField(alias, cls, fieldName);
		}
		return this;
	}

	/** The field is written as an attribute under its own name. */
	public ConfigAssistant useAttr(Class<?> cls, String fieldName) {
		allow(cls);
		xstream.useAttributeFor(cls, fieldName);
		return this;
	}

	public ConfigAssistant omitField(Class<?> cls, String fieldName) {
		// Omitting a field needs no permission, so the class is not whitelisted here.
		xstream.omitField(cls, fieldName);
		return this;
	}

	private static boolean isSimpleField(Class<?> cls, String fieldName) {
		// Walks up from the class through its superclasses and judges the first field with that
		// name it finds; a name found nowhere counts as not simple.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				Class<?> type = field.getType();
				return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class
						|| type == Character.class || type.isEnum();
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return false;
	}

	/** The object in the file, or null when it is missing or cannot be read. */
	public Object readConfig(String path) {
		// A null path gives null.
		return path == null ? null : readConfig(new File(path));
	}

	public Object readConfig(File file) {
		// A missing path or a directory gives null without any error output.
		if (file == null || !file.isFile()) {
			return null;
		}
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(file));
			// The stream is closed in the finally block once reading has finished.
			return readConfig(is);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** The object in the stream (the encoding is that of the XML declaration), or null when it cannot be read. */
	public Object readConfig(InputStream is) {
		if (is == null) {
			return null;
		}
		try {
			// XStream reports bad XML, forbidden types and conversion errors as runtime
			// exceptions; these are printed and turned into null, just like a missing file.
			return xstream.fromXML(is);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Writes the object as UTF-8 XML to the file, creating its folder. */
	public void saveToXML(Object object, String path) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// Unlike readConfig, failures here propagate to the caller as IOException.
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			// The declaration is written by hand because toXML writes none; it matches the UTF-8
			// of the writer.
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			xstream.toXML(object, writer);
			writer.flush();
		} finally {
			// Closing the writer also closes the underlying file stream.
			writer.close();
		}
	}
}
