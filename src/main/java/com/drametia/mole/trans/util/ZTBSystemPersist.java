/*
 * Reads and writes Project objects as XML in two layouts: ZB, with root INVITEBIDDINGPROJECT, and
 * TB, with root BIDDINGPROJECT. Each layout is an XStream from getCommonXStream plus a root alias
 * and converters for the project, sub-project, unit project, listing and quota levels. These
 * converters are built with the ConvertConfig and, in some cases, the Project. Export writes a
 * processing-instruction header chosen by the project's cost quota version and then the compact
 * XML. Import discards fromXML's return value, so any effect on the project comes through
 * converters constructed with it. Files are encoded as GB18030.
 */
package com.drametia.mole.trans.util;

import com.drametia.atom.core.init.AtomPlugin;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.tb.converter.TBListingConverter;
import com.drametia.mole.tb.converter.TBProjectConverter;
import com.drametia.mole.tb.converter.TBQuotaConverter;
import com.drametia.mole.tb.converter.TBSubProjectConverter;
import com.drametia.mole.tb.converter.TBUnitProjectConverter;
import com.drametia.mole.zb.converter.ZBProjectConverter;
import com.drametia.mole.zb.converter.ZBQuotaConverter;
import com.drametia.mole.zb.converter.ZBSubProjectConverter;
import com.drametia.mole.zb.converter.ZBUnitProjectConverter;
import com.drametia.support.tools.IOUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.XppDriver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class ZTBSystemPersist {

	private static final String ZB_XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"GB2312\"?><?xml-stylesheet type=\"text/xsl\" href=\"C:\\DrameTiaXSL\\QDExportList.xsl\"?>";
	private static final String ZB_XML_DECLARATION_16 = "<?xml version=\"1.0\" encoding=\"GB2312\"?><?xml-stylesheet type=\"text/xsl\" href=\"C:\\DrameTiaXSL\\QDExportList16.xsl\"?>";
	private static final String ZB_XML_DECLARATION_2017 = "<?xml version=\"1.0\" encoding=\"GB2312\"?><?xml-stylesheet type=\"text/xsl\" href=\"C:\\DrameTiaXSL\\QDExportList2017.xsl\"?>";

	private static final String TB_XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"GB2312\"?><?xml-stylesheet type=\"text/xsl\" href=\"C:\\DrameTiaXSL\\QDExportPrj.xsl\"?>";
	private static final String TB_XML_DECLARATION_16 = "<?xml version=\"1.0\" encoding=\"GB2312\"?><?xml-stylesheet type=\"text/xsl\" href=\"C:\\DrameTiaXSL\\QDExportPrj16.xsl\"?>";
	private static final String TB_XML_DECLARATION_17 = "<?xml version=\"1.0\" encoding=\"GB2312\"?><?xml-stylesheet type=\"text/xsl\" href=\"C:\\DrameTiaXSL\\QDExportPrj17.xsl\"?>";
	private static final String TB_XML_DECLARATION_2017 = "<?xml version=\"1.0\" encoding=\"GB2312\"?><?xml-stylesheet type=\"text/xsl\" href=\"C:\\DrameTiaXSL\\QDExportPrj2017.xsl\"?>";


	/**
	 * A null project returns without creating a file. Both config values are set before writeObj,
	 * which is where the converters run.
	 */
	public void exportZBFile(Project project, ConvertConfig config,
			String fileName) throws IOException {
		if (project == null) {
			return;
		}
		config.setCostQuotaName(project.getCostQuotaName());
		final XStream xs = getZBXStream(project, config);
		config.setGdMateProv(project.getProjectParam().getBoolParam("GD_MATE_PROVIDER"));
		// The 17 check comes before the 16 check, so a project reporting both gets the 2017
		// header.
		if(project.is17CostQuota()){
			writeObj(project, fileName, xs, ZB_XML_DECLARATION_2017);
		}else if (project.is16CostQuota()) {
			writeObj(project, fileName, xs, ZB_XML_DECLARATION_16);
		} else {
			writeObj(project, fileName, xs, ZB_XML_DECLARATION);
		}
	}

	public void exportTBFile(Project project, ConvertConfig config,
			String fileName) throws IOException {
		if (project == null) {
			return;
		}
		final XStream xs = getTBXStream(config);
		config.setGdMateProv(project.getProjectParam().getBoolParam("GD_MATE_PROVIDER"));
		config.setCostQuotaName(project.getCostQuotaName());
		if(project.is17CostQuota()){
			writeObj(project, fileName, xs, TB_XML_DECLARATION_2017);
		}else if (project.is16CostQuota()) {
			// Within the 16 quota, an executor with 2017 LBFTZ selects the separate 17 header.
			if (project.getExecutor().has2017LBFTZ()) {
				writeObj(project, fileName, xs, TB_XML_DECLARATION_17);
			}else{
				writeObj(project, fileName, xs, TB_XML_DECLARATION_16);
			}
		} else {
			writeObj(project, fileName, xs, TB_XML_DECLARATION);
		}
	}

	/**
	 * The header is written as raw text ahead of XStream's output, which writes no declaration of
	 * its own. The file is overwritten, and the writer is closed even when toXML throws.
	 */
	private void writeObj(Project project, String fileName, XStream xs,
			String declar) throws IOException {
		Writer writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(fileName), "GB18030"), 8192);
			writer.write(declar);
			xs.toXML(project, writer);
		} finally {
			IOUtil.close(writer);
		}
	}

	/**
	 * Shares the ZB stream setup with export. The ZB project converter is built with the given
	 * project and config.
	 */
	public void importZBFile(Project project, ConvertConfig config,
			String fileName) throws IOException {
		if (project == null) {
			return;
		}
		final XStream xs = getZBXStream(project, config);
		Reader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(fileName), "GB18030"), 8192);
			xs.fromXML(reader);
		} finally {
			IOUtil.close(reader);
		}

	}

	private XStream getZBXStream(Project project, ConvertConfig config) {

		final XStream xs = getCommonXStream();
		xs.alias("INVITEBIDDINGPROJECT", Project.class);

		xs.registerConverter(new ZBProjectConverter(project, config));
		xs.registerConverter(new ZBSubProjectConverter());
		xs.registerConverter(new ZBUnitProjectConverter(config));
		xs.registerConverter(new ListingConverter(config));
		xs.registerConverter(new ZBQuotaConverter());
		return xs;

	}

	private XStream getTBXStream(ConvertConfig config) {
		final XStream xs = getCommonXStream();
		xs.alias("BIDDINGPROJECT", Project.class);

		xs.registerConverter(new TBProjectConverter(config));
		xs.registerConverter(new TBSubProjectConverter());
		xs.registerConverter(new TBUnitProjectConverter(config));
		xs.registerConverter(new TBListingConverter(config));
		xs.registerConverter(new TBQuotaConverter(config));
		return xs;

	}

	/**
	 * Import variant: a single new ZTBUtil is shared by all five converters for this one import,
	 * and the project converter also receives the target project.
	 */
	private XStream getTBXStream(ConvertConfig config, Project prj) {
		final ZTBUtil util = new ZTBUtil();

		final XStream xs = getCommonXStream();
		xs.alias("BIDDINGPROJECT", Project.class);

		xs.registerConverter(new TBProjectConverter(prj, config, util));
		xs.registerConverter(new TBSubProjectConverter(config, util));
		xs.registerConverter(new TBUnitProjectConverter(config, util));
		xs.registerConverter(new TBListingConverter(config, util));
		xs.registerConverter(new TBQuotaConverter(config, util));
		return xs;

	}

	// Compact output, no object references, classes loaded through the plugin's class loader
	private XStream getCommonXStream() {
		// Every writer this driver creates is a CompactWriter, so output has no indentation or
		// line breaks.
		final XStream xs = new XStream(new XppDriver(){
			 public HierarchicalStreamWriter createWriter(Writer out) {
                 return new CompactWriter(out);
			 }
		});
		// Objects reached more than once are written out in full each time instead of as
		// references.
		xs.setMode(XStream.NO_REFERENCES);
		CompositeClassLoader classLoader = new CompositeClassLoader();
		classLoader.add(AtomPlugin.class.getClassLoader());
		xs.setClassLoader(classLoader);
		// Besides XStream's defaults, only com.drametia types are permitted, for imports as well as
		// exports.
		XStream.setupDefaultSecurity(xs);
		xs.allowTypesByWildcard(new String[] { "com.drametia.**" });

		return xs;
	}

	/**
	 * A null project returns before the file is opened. The reader decodes the file as GB18030.
	 */
	public void importTBFile(Project project, ConvertConfig config,
			String fileName) throws IOException {
		if (project == null) {
			return;
		}
		final XStream xs = getTBXStream(config, project);
		Reader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(fileName), "GB18030"), 8192);
			xs.fromXML(reader);
		} finally {
			IOUtil.close(reader);
		}
	}

}
