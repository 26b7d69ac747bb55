/*
 * Reads and writes bid project XML with XStream using converters from the converter17 packages,
 * taking the file encoding from convertConfig's XML type. getXstream assembles the import and
 * export converter set and is protected so subclasses can replace it. importBidList and both print
 * methods decode through loadFromXML, which maps the GCZJWJ root element to Project.
 * readQFTJUnitType scans the file with StAX and records one type per DWGC element into the list
 * held by convertConfig. The two print methods differ only in whether a pre-read BidJGMateContext
 * reaches the print unit-project converter.
 */
package com.drametia.mole.bid.project.persistent;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.bid.BidJGMateContext;
import com.drametia.mole.bid.converter17.BidCaptionConverter17;
import com.drametia.mole.bid.converter17.BidComponentQuotaConverter17;
import com.drametia.mole.bid.converter17.BidCondConverter17;
import com.drametia.mole.bid.converter17.BidContentConverter17;
import com.drametia.mole.bid.converter17.BidCostTabSumConverter17;
import com.drametia.mole.bid.converter17.BidFBJCostTabSumConverter17;
import com.drametia.mole.bid.converter17.BidGrpListingConverter17;
import com.drametia.mole.bid.converter17.BidListingConverter17;
import com.drametia.mole.bid.converter17.BidMaterialConverter17;
import com.drametia.mole.bid.converter17.BidProjectConverter17;
import com.drametia.mole.bid.converter17.BidQuotaConverter17;
import com.drametia.mole.bid.converter17.BidStepCostConverter17;
import com.drametia.mole.bid.converter17.BidSubProjectConverter17;
import com.drametia.mole.bid.converter17.BidSurveyConverter17;
import com.drametia.mole.bid.converter17.BidUnitProjectConverter17;
import com.drametia.mole.bid.project.persistent.intf.AbstractBidSystemPersist;
import com.drametia.mole.bid.xml.converter17.BidPrintCaptionConverter17;
import com.drametia.mole.bid.xml.converter17.BidPrintComponentQuotaConverter17;
import com.drametia.mole.bid.xml.converter17.BidPrintCondConverter17;
import com.drametia.mole.bid.xml.converter17.BidPrintContentConverter17;
import com.drametia.mole.bid.xml.converter17.BidPrintCostTabSumConverter17;
import com.drametia.mole.bid.xml.converter17.BidPrintGrpListingConverter17;
import com.drametia.mole.bid.xml.converter17.BidPrintListingConverter17;
import com.drametia.mole.bid.xml.converter17.BidPrintMaterialConverter17;
import com.drametia.mole.bid.xml.converter17.BidPrintProjectConverter17;
import com.drametia.mole.bid.xml.converter17.BidPrintQuotaConverter17;
import com.drametia.mole.bid.xml.converter17.BidPrintStepCostConverter17;
import com.drametia.mole.bid.xml.converter17.BidPrintSubProjectConverter17;
import com.drametia.mole.bid.xml.converter17.BidPrintUnitProjectConverter17;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

public class BidSystemPersist17V1_0 extends AbstractBidSystemPersist {
	/**
	 * Called by getXstream right after the base XStream is built; subclasses override it to
	 * register a different project converter.
	 */
	protected void registProjectConvert(ConvertConfig convertConfig, XStream xs) {
		xs.registerConverter(new BidProjectConverter17(convertConfig));
	}

	/**
	 * Converters are added on top of the base class's XStream setup; when two handle the same
	 * type, XStream tries the later-registered one first.
	 */
	protected XStream getXstream(Project project, ConvertConfig convertConfig) {
		XStream xs = super.getBasicXstream(project, convertConfig);

		registProjectConvert(convertConfig, xs);

		// 调查
		xs.registerConverter(new BidSurveyConverter17(convertConfig));

		// 子项
		xs.registerConverter(new BidSubProjectConverter17(convertConfig));

		// 单位工程
		xs.registerConverter(new BidUnitProjectConverter17(convertConfig));

		// Unit-cost projects use the caption converter; other projects use the group-listing and
		// step-cost converters instead.
		if (project.isUnitCost()) {
			xs.registerConverter(new BidCaptionConverter17(convertConfig));
		} else {
			xs.registerConverter(new BidGrpListingConverter17(convertConfig));
			xs.registerConverter(new BidStepCostConverter17(convertConfig));

		}

		// 分部分项
		xs.registerConverter(new BidListingConverter17(convertConfig));

		xs.registerConverter(new BidQuotaConverter17(convertConfig));

		xs.registerConverter(new BidContentConverter17(convertConfig));

		// 总表
		xs.registerConverter(new BidCostTabSumConverter17(convertConfig));
		// Registered alongside the general cost-table-sum converter, not in place of it.
		xs.registerConverter(new BidFBJCostTabSumConverter17(convertConfig));

		// 主要及三材用量
		xs.registerConverter(new BidMaterialConverter17());

		// 组价构成
		xs.registerConverter(new BidComponentQuotaConverter17(convertConfig));

		xs.registerConverter(new BidCondConverter17());

		return xs;
	}

	@Override
	public Project importBidList(Project project, String inputFileName, ConvertConfig convertConfig)
			throws IOException {
		XStream xs = getXstream(project, convertConfig);
		// Returns the object XStream reads, cast to Project; the passed project affects only the
		// choice of converters, through isUnitCost.
		return (Project) loadFromXML(xs, convertConfig, inputFileName);
	}

	public Object loadFromXML(XStream xs, ConvertConfig convertConfig, String fileName) throws IOException {
		Reader reader = null;
		try {
			// Maps the root GCZJWJ element to Project on the caller's XStream; repeated calls set
			// the same alias again.
			xs.alias("GCZJWJ", Project.class);
			// Encoding comes from convertConfig's XML type, and any byte-order mark is dropped
			// before XStream sees the text.
			Reader inputReader = FileUtil.getExcludeBomInputStream(fileName, convertConfig.getXmlType().getEncoding());
			reader = new BufferedReader(inputReader);
			return xs.fromXML(reader);
		} finally {
			// Closing the BufferedReader also closes the reader it wraps, so one close covers
			// both.
			IOUtil.close(reader);
		}
	}

	@Override
	public void exportBidList(Project project, String outputFileName, ConvertConfig convertConfig) throws IOException {
		XStream xs = getXstream(project, convertConfig);
		// Writing is delegated to the base class's four-argument exportBidList with the converter
		// set built here.
		exportBidList(project, xs, convertConfig, outputFileName);
	}

	@Override
	public void readQFTJUnitType(String xmlFilePath, ConvertConfig convertConfig) {
		// Cleared first, so afterwards the list holds one entry per DWGC element of this file, in
		// document order.
		List<String> qftj = convertConfig.getUnitTypes();
		qftj.clear();
		XMLInputFactory xif = XMLInputFactory.newInstance();
		// external entities are never resolved from the parsed file
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		Reader inputReader = null;
		XMLStreamReader reader;
		try {
			inputReader = FileUtil.getExcludeBomInputStream(xmlFilePath, convertConfig.getXmlType().getEncoding());
			reader = xif.createXMLStreamReader(inputReader);
			// The project-level ZYLB is the fallback for unit projects that have none of their
			// own. It starts empty, so a DWGC seen before any GCZJWJ falls back to an empty
			// string.
			String prjZYLB = "";
			while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLEvent.START_ELEMENT) {
					if ("GCZJWJ".equalsIgnoreCase(reader.getLocalName())) {
						Map<String, String> nodeAttributes = FileUtil.getNodeAttributes(reader);
						prjZYLB = nodeAttributes.get("ZYLB");
					}
					if ("DWGC".equalsIgnoreCase(reader.getLocalName())) {
						Map<String, String> nodeAttributes = FileUtil.getNodeAttributes(reader);
						String zylb = nodeAttributes.get("ZYLB");
						// Worked case: a GCZJWJ with ZYLB A, followed by one DWGC with ZYLB B and
						// one with none, adds B and then A.
						if (StringUtil.isStringEmptyOrNull(zylb)) {
							zylb = prjZYLB;
						}
						qftj.add(zylb);
					}
				}
			}
		} catch (XMLStreamException e) {
			// unreadable XML: keep the unit types read so far
		} finally {
			IOUtil.close(inputReader);
		}
	}

	@Override
	public Project printBidListWithPreData(Project project, String inputFileName, ConvertConfig convertConfig,
			BidJGMateContext preReadBidDataContenxt) throws IOException {
		// Only the print unit-project converter receives the pre-read context; printBidList passes
		// null there instead.
		XStream xs = getPrintXstream(project, convertConfig, preReadBidDataContenxt);
		return (Project) loadFromXML(xs, convertConfig, inputFileName);
	}

	@Override
	public Project printBidList(Project project, String inputFileName, ConvertConfig convertConfig) throws IOException {
		XStream xs = getPrintXstream(project, convertConfig, null);
		return (Project) loadFromXML(xs, convertConfig, inputFileName);
	}

	/**
	 * Builds on getBasicXstream as getXstream does, but registers print converters and never calls
	 * registProjectConvert, so that hook does not change printing.
	 */
	public XStream getPrintXstream(Project project, ConvertConfig convertConfig,
			BidJGMateContext preReadBidDataContenxt) {
		XStream xs = super.getBasicXstream(project, convertConfig);
		xs.registerConverter(new BidPrintProjectConverter17(convertConfig));
		xs.registerConverter(new BidPrintSubProjectConverter17(convertConfig));
		xs.registerConverter(new BidPrintUnitProjectConverter17(convertConfig, preReadBidDataContenxt));
		if (project.isUnitCost()) {
			xs.registerConverter(new BidPrintCaptionConverter17(convertConfig));
		} else {
			xs.registerConverter(new BidPrintGrpListingConverter17(convertConfig));
			xs.registerConverter(new BidPrintStepCostConverter17(convertConfig));
		}
		xs.registerConverter(new BidPrintListingConverter17(convertConfig));
		xs.registerConverter(new BidPrintQuotaConverter17(convertConfig));
		xs.registerConverter(new BidPrintContentConverter17(convertConfig));
		xs.registerConverter(new BidPrintCostTabSumConverter17(convertConfig));
		xs.registerConverter(new BidPrintMaterialConverter17(convertConfig));
		xs.registerConverter(new BidPrintComponentQuotaConverter17(convertConfig));
		xs.registerConverter(new BidPrintCondConverter17(convertConfig));
		return xs;
	}
}
