/*
 * Only writeXTXX and its helpers are overridden; the rest of the survey comes from the 1.1
 * converter. The rows come from the RYJInfo of the project that owns the survey.
 */
package com.drametia.mole.bid.converter17V1_2;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.RYJInfo;
import com.drametia.atom.cost.business.project.RYJInfoItem;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.mole.bid.converter17V1_1.BidSurveyConverter17V1_1;
import com.drametia.mole.trans.util.ConvertConfig;
import com.strongsoft.encrypt.EncryptTools;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

/**
 * Survey converter of the 2017 exports from guide 1.2 on. Over the 1.1 survey it adds the system
 * information XTXX: one RYJXX whose XXMW is a placeholder as long as a signature, signed over its
 * RYJXXMX rows after the file is written, and one RYJXXMX row per software and hardware record of
 * the project.
 */
public class BidSurveyConverter17V1_2 extends BidSurveyConverter17V1_1 {
	/**
	 * Filler character for XXMW; only the number of characters matters.
	 */
	private static final char XXMW_PLACEHOLDER_CHAR = '0';

	public BidSurveyConverter17V1_2(ConvertConfig config) {
		super(config);
	}

	@Override
	protected void writeXTXX(HierarchicalStreamWriter writer, MarshallingContext context, Survey survey) {
		writer.startNode("XTXX");
		writer.startNode("RYJXX");
		// XXMW must be added to RYJXX before any RYJXXMX child is started, since attributes go on
		// the node opened last.
		writerStr(writer, "XXMW", getXXMWPlaceholder());
		List<RYJInfoItem> items = null;
		// A survey owned by something other than a Project, or a project without RYJInfo, counts
		// as having no records.
		if (survey.getOwner() instanceof Project) {
			RYJInfo ryjInfo = ((Project) survey.getOwner()).getRYJInfo();
			items = ryjInfo == null ? null : ryjInfo.getInfoItems();
		}
		if (items == null || items.isEmpty()) {
			// One empty row is still written, so the element structure is the same with or without
			// records.
			writer.startNode("RYJXXMX");
			writeEmptyRyjInfoItemAttr(writer);
			writer.endNode();
		} else {
			for (RYJInfoItem item : items) {
				writer.startNode("RYJXXMX");
				writeRYJInfoItemAttr(writer, item);
				writer.endNode();
			}
		}
		// Closes RYJXX and then XTXX, in the reverse of the order they were opened.
		writer.endNode();
		writer.endNode();
	}

	/** As many characters as a signature has, so the signature can later be written over it in place. */
	protected String getXXMWPlaceholder() {
		// The length comes from a LogToSign call each time the placeholder is built. If that call
		// returned 4 characters, the placeholder would be "0000".
		int length = EncryptTools.getInstance().LogToSign("", "").length();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(XXMW_PLACEHOLDER_CHAR);
		}
		return sb.toString();
	}

	protected void writeRYJInfoItemAttr(HierarchicalStreamWriter writer, RYJInfoItem ryjInfoItem) {
		// The attribute names and their order must stay in step with writeEmptyRyjInfoItemAttr, so
		// empty and filled rows carry the same attributes.
		writerStr(writer, "GHSJ", ryjInfoItem.getGhSJ());
		writerStr(writer, "CPUXLH", ryjInfoItem.getCpuNo());
		writerStr(writer, "NCXLH", ryjInfoItem.getMemNo());
		writerStr(writer, "YPXLH", ryjInfoItem.getHardDiskNo());
		writerStr(writer, "IPDZ", ryjInfoItem.getIpAddr());
		writerStr(writer, "WKDZ", ryjInfoItem.getMacNo());
		writerStr(writer, "JMSXLH", ryjInfoItem.getLockNo());
		writerStr(writer, "RJBBH", ryjInfoItem.getSoftwareVer());
		writerStr(writer, "ZBXMMC", ryjInfoItem.getPrjName());
		writerStr(writer, "BDMC", ryjInfoItem.getBd());
		writerStr(writer, "TBRMC", ryjInfoItem.getTbr());
		writerStr(writer, "RJGSMC", ryjInfoItem.getRjgsmc());
	}

	/** A project without records still writes one row, with every attribute empty. */
	protected void writeEmptyRyjInfoItemAttr(HierarchicalStreamWriter writer) {
		// The same twelve names in the same order as writeRYJInfoItemAttr; a name added there must
		// be added here too.
		String[] names = { "GHSJ", "CPUXLH", "NCXLH", "YPXLH", "IPDZ", "WKDZ", "JMSXLH", "RJBBH", "ZBXMMC", "BDMC",
				"TBRMC", "RJGSMC" };
		for (String name : names) {
			writerStr(writer, name, "");
		}
	}
}
