/*
 * A SAX handler that reads the project structure and selected fee rows from an XML document.
 * Counter advances a four-part position as the structure elements open. StructDescrp trees record
 * the names of DXGC elements and their DWGC children. Each ZJCS or QTXMFHZ element opens a fee
 * group keyed by the current position. Matching item rows go into that group until the element
 * closes. After parsing, callers read the results with getStructs and getFeeGroups.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * 解析费用
 * 
 */
public class FeeResolver extends DefaultHandler {

	private static final String GCZJZC_NODE = "GCZJZC";
	private static final String DXGC_NODE = "DXGC";
	private static final String DWGC_NODE = "DWGC";
	private static final String FBGC_NODE = "FBGC";
	private static final String CSXM_NODE = "CSXM";
	private static final String CSFBGC_NODE = "CSFBGC";
	private static final String DECS_NODE = "DECS";

	private static final String FXGC_NODE = "FXGC";
	private static final String ZJCS_NODE = "ZJCS";
	private static final String ZJCSXM_NODE = "ZJCSXM";
	private static final String AQWMSGF_NAME = "安全文明施工费";
	private static final String QTXMFHZ_NODE = "QTXMFHZ";
	private static final String QTXMFZC_NODE = "QTXMFZC";

	// 暂列金额
	private static final String ZLJE_NAME = "暂列金额";

	private StructDescrp lastSubProject = new StructDescrp();

	private StructDescrp lastUnitProject = new StructDescrp();

	private List<StructDescrp> structs = new ArrayList<StructDescrp>();

	/**
	 * Holds the index of the current DXGC, DWGC, FBGC/CSFBGC and a 0/1 flag for the last kind,
	 * where -1 means none has been seen yet. Indexes never go back down when an element closes; an
	 * index resets only when its parent level is entered again.
	 */
	private static class Counter {
		private int dxgc = -1;
		private int dwgc = -1;
		private int fbgc = -1;
		private int fxorcs = -1;

		public void enter(String qName) {
			if (DXGC_NODE.equals(qName)) {
				dxgc++;
				// A new DXGC restarts the counting of its DWGC and FBGC children.
				fbgc = dwgc = -1;
			} else if (DWGC_NODE.equals(qName)) {
				dwgc++;
				fbgc = -1;
			} else if (FBGC_NODE.equals(qName)) {
				fbgc++;
				fxorcs = 0;
			} else if (CSFBGC_NODE.equals(qName)) {
				fbgc++;
				fxorcs = 1;
			} else if (CSXM_NODE.equals(qName)) {
				// Resets the index so that the CSFBGC children of a CSXM count from 0.
				fbgc = -1;
			}
		}

		public String toFullPath() {
			return String.format("%d.%d.%d.%d", dxgc, dwgc, fbgc, fxorcs);
		}
	}

	private Counter counter = new Counter();
	/**
	 * Only elements named in this set update the structure and the counter; all other elements
	 * pass through enter untouched.
	 */
	private Set<String> supportNodeNames = new HashSet<String>();

	/**
	 * 空的容器
	 */
	private static final CheckDataGroup<CheckZBFeeData> EMPTY = new CheckDataGroup<CheckZBFeeData>("") {

		@Override
		public void addItem(CheckZBFeeData feeData) {
		}
	};

	/**
	 * 当前数据容器
	 */
	private CheckDataGroup<CheckZBFeeData> feeGroup = EMPTY;

	private List<CheckDataGroup<CheckZBFeeData>> feeGroups = new ArrayList<CheckDataGroup<CheckZBFeeData>>();

	public FeeResolver() {
		String[] nodeNames = { GCZJZC_NODE, DXGC_NODE, DWGC_NODE, FBGC_NODE, CSXM_NODE, CSFBGC_NODE, DECS_NODE, ZJCS_NODE };
		for (String name : nodeNames) {
			supportNodeNames.add(name);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (supportNodeNames.contains(qName)) {
			enter(qName, attributes);
		}
		if (ZJCS_NODE.equals(qName) || QTXMFHZ_NODE.equals(qName)) {
			// QTXMFHZ is not in supportNodeNames, so its group takes whatever position the last
			// structure element left.
			feeGroup = new CheckDataGroup<CheckZBFeeData>(counter.toFullPath());
			feeGroups.add(feeGroup);
		}
		if (ZJCSXM_NODE.equals(qName) || QTXMFZC_NODE.equals(qName)) {
			String name = attributes.getValue("XMMC");
			// Only these two XMMC names are kept: the safety fee is tagged "CS" and the
			// provisional sum is tagged "QT".
			if (AQWMSGF_NAME.equals(name)) {
				feeGroup.addItem(genFeeData("CS", name, attributes));
			} else if (ZLJE_NAME.equals(name)) {
				feeGroup.addItem(genFeeData("QT", name, attributes));
			}
		}
	}

	private CheckZBFeeData genFeeData(String costTabType, String name, Attributes attributes) {
		// FL is stored as the rate and JE as the value. Each is null when the attribute is
		// missing, empty or not numeric.
		Double fl = getDoubleValue(attributes.getValue("FL"));
		Double je = getDoubleValue(attributes.getValue("JE"));
		CheckZBFeeData feeData = new CheckZBFeeData();
		feeData.setName(name);
		feeData.setRate(fl);
		feeData.setValue(je);
		feeData.setCostTabType(costTabType);
		return feeData;
	}

	private Double getDoubleValue(String value) {
		if (StringUtil.isStringEmptyOrNull(value)) {
			return null;
		}
		if (NumberUtil.isDouble(value)) {
			return Double.valueOf(value);
		}
		return null;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (ZJCS_NODE.equals(qName) || QTXMFHZ_NODE.equals(qName)) {
			// Closing the group element switches back to the sink, so later rows cannot be added
			// to the closed group.
			feeGroup = EMPTY;
		}
	}

	private void enter(String qName, Attributes attributes) {
		if (DXGC_NODE.equals(qName)) {
			lastSubProject = new StructDescrp();
			lastSubProject.setName(attributes.getValue("DXGCMC"));
			structs.add(lastSubProject);
		} else if (DWGC_NODE.equals(qName)) {
			StructDescrp desp = new StructDescrp();
			// A DWGC is attached to the most recent DXGC descriptor, and later FXGC entries attach
			// to this unit descriptor.
			lastSubProject.addChild(desp);
			desp.setName(attributes.getValue("DWGCMC"));
			desp.setExtra(attributes.getValue("ZYLB"));
			lastUnitProject = desp;
		} else if (FXGC_NODE.equals(qName)) {
			StructDescrp desp = new StructDescrp();
			lastUnitProject.addChild(desp);
			desp.setName(attributes.getValue("FXGCMC"));
		}
		// The counter is updated after the structure so the position reflects the element just
		// entered.
		counter.enter(qName);
	}

	public List<StructDescrp> getStructs() {
		return structs;
	}

	public List<CheckDataGroup<CheckZBFeeData>> getFeeGroups() {
		return feeGroups;
	}

	/**
	 * Groups found by a later parse are appended to the list passed in here.
	 */
	public void setFeeGroups(List<CheckDataGroup<CheckZBFeeData>> feeGroups) {
		this.feeGroups = feeGroups;
	}

}
