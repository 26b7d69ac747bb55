/*
 * Reads XML with the StAX streaming API, so a file is parsed only until the requested elements are
 * found. readXMLInfo opens the file through FileUtil's byte-order-mark-skipping reader and uses
 * getNodeAttributes to turn each matching start element into name-value pairs.
 */
package com.drametia.support.tools;

import com.drametia.support.chardet.FileCharsetDetector;
import com.drametia.support.tuple.Tuples;

import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** Streaming reads of XML files: the attributes of a node, chosen attributes of chosen nodes. */
public class XMLUtil {

	/**
	 * Keys are local names in document order; two attributes with the same local name keep the
	 * later value.
	 */
	public static Map<String, String> getNodeAttributes(XMLStreamReader reader) {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		int count = reader.getAttributeCount();
		for (int i = 0; i < count; i++) {
			attributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
		}
		return attributes;
	}

	/**
	 * nodeInfos maps an element's local name to the attribute names wanted from it. Only the first
	 * occurrence of each element is read. Each result holds one pair per wanted name, with null
	 * for a missing attribute, in the set's iteration order. An XML error returns what was found
	 * so far.
	 */
	public static Map<String, Tuples<String, String>> readXMLInfo(String fileName, Map<String, Set<String>> nodeInfos) {
		Map<String, Tuples<String, String>> result = new HashMap<String, Tuples<String, String>>();
		if (CollectionUtil.isMapEmpty(nodeInfos) || !FileUtil.fileExist(fileName)) {
			return result;
		}
		String encoding = FileCharsetDetector.isUTF8Encoding(fileName);
		// When the detector returns null, the file is read as GB18030.
		if (encoding == null) {
			encoding = "GB18030";
		}
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Turns DTDs and external entities off, so reading fetches nothing outside the file.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		Reader input = null;
		XMLStreamReader reader = null;
		try {
			input = FileUtil.getExcludeBomInputStream(fileName, encoding);
			reader = factory.createXMLStreamReader(input);
			// Stops as soon as every requested element has an entry, leaving the rest of the file
			// unparsed.
			while (reader.hasNext() && result.size() < nodeInfos.size()) {
				if (reader.next() != XMLStreamReader.START_ELEMENT) {
					continue;
				}
				String nodeName = reader.getLocalName();
				Set<String> names = nodeInfos.get(nodeName);
				if (names == null || result.containsKey(nodeName)) {
					continue;
				}
				Map<String, String> attributes = getNodeAttributes(reader);
				Tuples<String, String> tuples = Tuples.create();
				for (String name : names) {
					tuples.add(name, attributes.get(name));
				}
				result.put(nodeName, tuples);
			}
		} catch (XMLStreamException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (XMLStreamException e) {
					e.printStackTrace();
				}
			}
			// Closing an XMLStreamReader does not close the Reader it wraps, so input is closed
			// separately.
			IOUtil.close(input);
		}
		return result;
	}
}
