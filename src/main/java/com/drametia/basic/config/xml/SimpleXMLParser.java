/*
 * Loads an XML file with dom4j and walks its elements depth-first, in document order, collecting
 * each element whose name matches. Each match becomes a new instance of the target class, built by
 * reflection. A field's value comes from the child element's text or, failing that, from the
 * attribute of the same name, and is converted using the parallel types array. A matching element
 * is not searched further, so a record nested inside another record is not collected.
 */
package com.drametia.basic.config.xml;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

/**
 * Reads objects another program wrote as XML (elements named after its own class) into our own class:
 * every element of that name becomes one object, its child elements copied into fields by a name map.
 */
public class SimpleXMLParser {

	/**
	 * @param path the XML file
	 * @param elementName the element name of each record (the writer's class name)
	 * @param targetClass the class to create for each record
	 * @param fieldNames pairs (child element name, field name of targetClass)
	 * @param types the field types, in the order of fieldNames (String, Integer, Long, Double, Boolean)
	 */
	public static <T> List<T> parse(String path, String elementName, Class<T> targetClass, Tuples<String, String> fieldNames,
			Class<?>[] types) throws Exception {
		// Read errors from dom4j and reflection or number format errors propagate to the caller,
		// and no partial list is returned.
		List<T> result = new ArrayList<T>();
		Document document = new SAXReader().read(new File(path));
		collect(document.getRootElement(), elementName, targetClass, fieldNames, types, result);
		return result;
	}

	private static <T> void collect(Element element, String elementName, Class<T> targetClass, Tuples<String, String> fieldNames,
			Class<?>[] types, List<T> result) throws Exception {
		// A match ends the descent into this branch.
		if (elementName.equals(element.getName())) {
			result.add(toObject(element, targetClass, fieldNames, types));
			return;
		}
		for (Iterator<Element> it = element.elementIterator(); it.hasNext();) {
			collect(it.next(), elementName, targetClass, fieldNames, types, result);
		}
	}

	private static <T> T toObject(Element element, Class<T> targetClass, Tuples<String, String> fieldNames, Class<?>[] types)
			throws Exception {
		// The target class needs a no-argument constructor that this class can invoke.
		T object = targetClass.getDeclaredConstructor().newInstance();
		int index = 0;
		for (Tuple<String, String> pair : fieldNames) {
			// The index advances for every pair, even for pairs that are skipped later, so types
			// stays aligned with fieldNames; pairs past the end of types are treated as String.
			Class<?> type = types != null && index < types.length ? types[index] : String.class;
			index++;
			// elementText gives null when there is no such child element, so the attribute is
			// tried next; when both are absent, the field keeps the value the constructor gave it.
			String text = element.elementText(pair.left());
			if (text == null) {
				text = element.attributeValue(pair.left());
			}
			if (text == null) {
				continue;
			}
			// A field name not found in the class or its superclasses is skipped.
			Field field = findField(targetClass, pair.right());
			if (field == null) {
				continue;
			}
			// Lets private fields be written.
			field.setAccessible(true);
			field.set(object, convert(text.trim(), type, field.getType()));
		}
		return object;
	}

	private static Object convert(String text, Class<?> type, Class<?> fieldType) {
		// A primitive field type overrides the declared type. Example: an int field declared as
		// String is parsed by Integer.valueOf("42") and unboxed by field.set. Boolean.valueOf
		// gives false for any text other than "true", ignoring case.
		Class<?> t = fieldType.isPrimitive() ? fieldType : type;
		if (t == Integer.class || t == int.class) {
			return Integer.valueOf(text);
		}
		if (t == Long.class || t == long.class) {
			return Long.valueOf(text);
		}
		if (t == Double.class || t == double.class) {
			return Double.valueOf(text);
		}
		if (t == Boolean.class || t == boolean.class) {
			return Boolean.valueOf(text);
		}
		return text;
	}

	private static Field findField(Class<?> cls, String name) {
		// Searches the class and then each of its superclasses, returning the first field declared
		// with that name.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}
}
