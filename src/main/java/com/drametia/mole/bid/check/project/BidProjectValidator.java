/*
 * Provides three readers over the same bid file. Listings go through XStream with a converter
 * supplied by the caller. Fees and real-name records go through a SAX pass in which the caller's
 * handler collects the data, which is then read back from that handler.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.RYJInfoItem;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** Reads the listings, fees and real-name records of an XML bid file for checking against the project. */
public class BidProjectValidator extends BaseProjectValidator {

	/** The listing groups of the bid file, read by the given listing converter. */
	@SuppressWarnings("unchecked")
	public List<CheckDataGroup<CheckZBListingData>> getCheckDataGroup(Converter resolver, String filePath) {
		File file = new File(filePath);
		DomDriver driver = new DomDriver();
		String rootName;
		try {
			// Only the root element's name is read here, so the alias below maps that root to
			// Listing whatever it is called.
			HierarchicalStreamReader rootReader = driver.createReader(file);
			rootName = rootReader.getNodeName();
			rootReader.close();
		} catch (RuntimeException e) {
			e.printStackTrace();
			// An unreadable file gives an empty list, but errors from the later fromXML call are
			// not caught and reach the caller.
			return new ArrayList<CheckDataGroup<CheckZBListingData>>();
		}
		XStream stream = new XStream(driver);
		// Listing is added to XStream's permitted types, so the aliased root can be created.
		stream.allowTypes(new Class[] { Listing.class });
		stream.alias(rootName, Listing.class);
		stream.registerConverter(resolver);
		Object result = stream.fromXML(file);
		// The registered converter decides what fromXML returns. Anything other than a List yields
		// an empty list, and the list's elements are not checked.
		if (result instanceof List) {
			return (List<CheckDataGroup<CheckZBListingData>>) result;
		}
		return new ArrayList<CheckDataGroup<CheckZBListingData>>();
	}

	/** The fee groups of a 2017 bid file. */
	public List<CheckDataGroup<CheckZBFeeData>> getCheckDataGroup(FeeResolver resolver, String filePath) {
		// parse swallows errors, so the groups may hold only what was read before a failure.
		parse(resolver, filePath);
		return resolver.getFeeGroups();
	}

	/** The real-name records of a 2017 bid file. */
	public List<RYJInfoItem> getCheckSMZDataGroup(SMZResolver resolver, String filePath) {
		parse(resolver, filePath);
		return resolver.getRyjInfoItems();
	}

	/** Reads the file with the handler; on a read error the handler keeps what it read so far. */
	private void parse(DefaultHandler handler, String filePath) {
		InputStream is = null;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// External general and parameter entities are turned off, so the parser does not pull
			// in content from outside the file. A parser lacking these features throws here, and
			// nothing is parsed.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			is = new FileInputStream(filePath);
			parser.parse(new InputSource(is), handler);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// is stays null if opening the file failed, so only an opened stream is closed.
			if (is != null) {
				try {
					is.close();
				} catch (java.io.IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
