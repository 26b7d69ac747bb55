/*
 * Maps bid projects to and from XML files with XStream, and reads a unit-type label for each unit
 * project from the same files. Export and import share one converter set built by getXstream,
 * which picks the listing converters according to whether the project is a unit-cost project.
 * Printing builds its own set of print converters on a plain XStream. Import, print and the
 * unit-type scan all read the file as GB18030 with any byte-order mark removed. readQFTJUnitType
 * fills the unit-type list held by ConvertConfig with one entry per DWGC element.
 */
package com.drametia.mole.bid.project.persistent;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.bid.BidJGMateContext;
import com.drametia.mole.bid.BidPersistentUtil;
import com.drametia.mole.bid.converter.BidCaptionConverter;
import com.drametia.mole.bid.converter.BidCondConverter;
import com.drametia.mole.bid.converter.BidContentConverter;
import com.drametia.mole.bid.converter.BidCostTabSumConverter;
import com.drametia.mole.bid.converter.BidGrpListingConverter;
import com.drametia.mole.bid.converter.BidListingConverter;
import com.drametia.mole.bid.converter.BidMaterialConverter;
import com.drametia.mole.bid.converter.BidProjectConverter;
import com.drametia.mole.bid.converter.BidQuotaConverter;
import com.drametia.mole.bid.converter.BidStepCostConverter;
import com.drametia.mole.bid.converter.BidSubProjectConverter;
import com.drametia.mole.bid.converter.BidSurveyConverter;
import com.drametia.mole.bid.converter.BidUnitProjectConverter;
import com.drametia.mole.bid.project.persistent.intf.AbstractBidSystemPersist;
import com.drametia.mole.bid.xml.converter.BidPrintCaptionConverter;
import com.drametia.mole.bid.xml.converter.BidPrintCondConverter;
import com.drametia.mole.bid.xml.converter.BidPrintContentConverter;
import com.drametia.mole.bid.xml.converter.BidPrintCostTabSumConverter;
import com.drametia.mole.bid.xml.converter.BidPrintGrpListingConverter;
import com.drametia.mole.bid.xml.converter.BidPrintListingConverter;
import com.drametia.mole.bid.xml.converter.BidPrintMaterialConverter;
import com.drametia.mole.bid.xml.converter.BidPrintProjectConverter;
import com.drametia.mole.bid.xml.converter.BidPrintQuotaConverter;
import com.drametia.mole.bid.xml.converter.BidPrintStepCostConverter;
import com.drametia.mole.bid.xml.converter.BidPrintSubProjectConverter;
import com.drametia.mole.bid.xml.converter.BidPrintUnitProjectConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

public class BidSystemPersist extends AbstractBidSystemPersist {

	/**
	 * Encoding for every file this class reads; export passes no encoding and leaves that to
	 * BidPersistentUtil.saveToXML.
	 */
	private static final String XMLFILEENCODING = "GB18030";

	@Override
	public void exportBidList(Project project, String outputFileName, ConvertConfig convertConfig) throws IOException {
		XStream xs = getXstream(project, convertConfig);
		BidPersistentUtil.saveToXML(project, xs, outputFileName);
	}

	/**
	 * Starts from the base class's XStream and adds one converter per bid element type, passing
	 * convertConfig to those that take it. If two registered converters handle the same type,
	 * XStream tries the later one first, so keep this order when adding converters.
	 */
	private XStream getXstream(Project project, ConvertConfig convertConfig) {
		XStream xs = getBasicXstream(project, convertConfig);
		// Hook so a subclass can swap only the project converter; here it registers
		// BidProjectConverter.
		registProjectConvert(convertConfig, xs);
		xs.registerConverter(new BidSurveyConverter(convertConfig));
		xs.registerConverter(new BidSubProjectConverter(convertConfig));
		xs.registerConverter(new BidUnitProjectConverter(convertConfig));
		// Unit-cost projects get the caption converter, and all other projects get the
		// group-listing and step-cost converters; no project gets both sets.
		if (project.isUnitCost()) {
			xs.registerConverter(new BidCaptionConverter(convertConfig));
		} else {
			xs.registerConverter(new BidGrpListingConverter(convertConfig));
			xs.registerConverter(new BidStepCostConverter(convertConfig));
		}
		xs.registerConverter(new BidListingConverter(convertConfig));
		xs.registerConverter(new BidQuotaConverter(convertConfig));
		xs.registerConverter(new BidContentConverter(convertConfig));
		xs.registerConverter(new BidCostTabSumConverter(convertConfig));
		xs.registerConverter(new BidMaterialConverter());
		xs.registerConverter(new BidCondConverter());
		return xs;
	}

	protected void registProjectConvert(ConvertConfig convertConfig, XStream xs) {
		xs.registerConverter(new BidProjectConverter(convertConfig));
	}

	@Override
	public Project importBidList(Project project, String inputFileName, ConvertConfig convertConfig)
			throws IOException {
		// The passed project only decides, through isUnitCost, which converters are registered;
		// the result is the object XStream builds from the file, cast to Project.
		XStream xs = getXstream(project, convertConfig);
		return (Project) BidPersistentUtil.loadFromXML(xs, inputFileName, XMLFILEENCODING);
	}

	@Override
	public void readQFTJUnitType(String xmlFilePath, ConvertConfig convertConfig) {
		// The list belongs to convertConfig and is cleared first, so afterwards it holds only this
		// file's entries, in document order.
		List<String> qftj = convertConfig.getUnitTypes();
		qftj.clear();
		XMLInputFactory xif = XMLInputFactory.newInstance();
		// external entities are never resolved from the parsed file
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		Reader inputReader = null;
		XMLStreamReader reader;
		try {
			inputReader = FileUtil.getExcludeBomInputStream(xmlFilePath, XMLFILEENCODING);
			reader = xif.createXMLStreamReader(inputReader);
			List<String> units = new ArrayList<String>();
			// Set when a QFTJ element opens and cleared once a matching QFTJXM is found, so at the
			// end of a DWGC it shows whether the QFTJ seen there had no matching item.
			boolean enterQFXM = false;
			while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLEvent.START_ELEMENT) {
					// QFTJ is matched ignoring case, while QFTJXM and DWGC must match exactly.
					if ("QFTJ".equalsIgnoreCase(reader.getLocalName())) {
						enterQFXM = true;
					} else if ("QFTJXM".equals(reader.getLocalName())) {
						Map<String, String> nodeAttributes = FileUtil.getNodeAttributes(reader);
						// Only the first QFTJXM per DWGC whose MC attribute equals this label is
						// kept, and its NR attribute becomes the unit type; later matches are
						// skipped because units is no longer empty.
						if ("单位工程类别".equals(nodeAttributes.get("MC")) && units.isEmpty()) {
							units.add(nodeAttributes.get("NR"));
							enterQFXM = false;
						}
					}
				} else if (event == XMLEvent.END_ELEMENT && "DWGC".equals(reader.getLocalName())) {
					// Worked cases: a DWGC whose QFTJ holds a matching QFTJXM with NR X adds X. A
					// DWGC whose QFTJ has no match, or that has no match at all, adds an empty
					// string. Either way, every DWGC adds exactly one entry.
					if (units.isEmpty() || enterQFXM) {
						qftj.add("");
					} else {
						qftj.add(units.get(0));
					}
					// Reset per DWGC so a value never carries over into the next unit project.
					units.clear();
					enterQFXM = false;
				}
			}
		} catch (XMLStreamException e) {
			// unreadable XML: keep the unit types read so far
		} finally {
			IOUtil.close(inputReader);
		}
	}

	@Override
	public Project printBidList(Project project, String inputFileName, ConvertConfig convertConfig) throws IOException {
		XStream xs = getPrintXstream(project, convertConfig);
		return (Project) BidPersistentUtil.loadFromXML(xs, inputFileName, XMLFILEENCODING);
	}

	@Override
	public Project printBidListWithPreData(Project project, String inputFileName, ConvertConfig convertConfig,BidJGMateContext preReadBidDataContenxt) throws IOException {
		XStream xs = getPrintXstream(project, convertConfig);
		return (Project) BidPersistentUtil.loadFromXML(xs, inputFileName, XMLFILEENCODING);
	}

	/**
	 * Unlike getXstream, this starts from BidPersistentUtil.getXStream rather than
	 * getBasicXstream, registers no survey converter and does not call registProjectConvert, so
	 * overriding that hook has no effect on printing.
	 */
	private XStream getPrintXstream(Project project, ConvertConfig convertConfig) {
		XStream xs = BidPersistentUtil.getXStream();
		xs.registerConverter(new BidPrintProjectConverter(convertConfig));
		xs.registerConverter(new BidPrintSubProjectConverter(convertConfig));
		xs.registerConverter(new BidPrintUnitProjectConverter(convertConfig));
		if (project.isUnitCost()) {
			xs.registerConverter(new BidPrintCaptionConverter(convertConfig));
		} else {
			xs.registerConverter(new BidPrintGrpListingConverter(convertConfig));
			xs.registerConverter(new BidPrintStepCostConverter(convertConfig));
		}
		xs.registerConverter(new BidPrintListingConverter(convertConfig));
		xs.registerConverter(new BidPrintQuotaConverter(convertConfig));
		xs.registerConverter(new BidPrintContentConverter(convertConfig));
		xs.registerConverter(new BidPrintCostTabSumConverter(convertConfig));
		xs.registerConverter(new BidPrintMaterialConverter(convertConfig));
		xs.registerConverter(new BidPrintCondConverter(convertConfig));
		return xs;
	}

}
