/*
 * Streams a bid listing XML document and builds two results at once: a tree of StructDescrp nodes
 * for the DXGC, DWGC and FBGC levels, and a flat list of CheckDataGroup objects, one opened for
 * each FBGC, DECS or DJCS element. startElement routes the structure nodes through enter, which
 * updates the tree and the position Counter, opens a new group keyed by the Counter path, turns
 * each QDXM into a listing added to the current group, and attaches each DEZM to the open listing.
 * endElement prunes a lone blank listing, closes the group and clears the open listing. Callers
 * read getStructs and getGroups after parsing has finished.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 用于解析清单。
 */
public class ListingResolver2017 extends ListingResolver {

	private static final String GCZJZC_NODE = "GCZJZC";
	private static final String DXGC_NODE = "DXGC";
	private static final String DWGC_NODE = "DWGC";
	private static final String CSXM_NODE = "CSXM";

	private static final String FBGC_NODE = "FBGC";
	private static final String QDXM_NODE = "QDXM";
	private static final String DEZM_NODE = "DEZM";
	private static final String CSFBGC_NODE = "CSFBGC";

	private static final String DJCS_NODE = "DJCS";

	// 定额措施
	private static final String DECS_NODE = "DECS";

	/**
	 * Starts as a detached placeholder, so a DWGC seen before any DXGC is attached to a node that
	 * is not in structs.
	 */
	private StructDescrp lastSubProject = new StructDescrp();
	private StructDescrp lastUnitProject = new StructDescrp();

	private List<StructDescrp> structs = new ArrayList<StructDescrp>();

	private static final String[] TO_CHECK_ATTRIBUTES = { //
			"XMBM", "XMMC", "JLDW", "GCSL", "XMTZ", "ZYXM", "ZHDJ", "HJ" };

	private static class Counter {
		private int dxgc = -1;
		private int dwgc = -1;
		private int fbgc = -1;
		/** 0表示FBGC节点，1表示CSFBGC节点 */
		private int fxorcs = -1;

		public void enter(String qName) {
			if (DXGC_NODE.equals(qName)) {
				dxgc++;
				fbgc = -1;
				dwgc = -1;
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
				fbgc = -1;
			}
		}

		public String toFullPath() {
			return String.format("%d.%d.%d.%d", dxgc, dwgc, fbgc, fxorcs);
		}
	}

	private Counter counter = new Counter();

	private Set<String> supportNodeNames = new HashSet<String>();

	// 不在分组节点内时使用, 丢弃添加的清单
	private static final CheckDataGroup<CheckZBListingData> EMPTY = new CheckDataGroup<CheckZBListingData>("") {
		@Override
		public void addItem(CheckZBListingData data) {
		};
	};
	private CheckDataGroup<CheckZBListingData> group = EMPTY;

	private List<CheckDataGroup<CheckZBListingData>> groups = new ArrayList<CheckDataGroup<CheckZBListingData>>();

	private CheckZBListingData listing;

	/**
	 * Every name in this set is passed to enter; DECS and DJCS leave the Counter unchanged, so
	 * their group path reuses the current indices.
	 */
	public ListingResolver2017() {
		super();

		String[] nodeNames = { GCZJZC_NODE, DXGC_NODE, DWGC_NODE, FBGC_NODE,
				CSXM_NODE, CSFBGC_NODE, DECS_NODE, DJCS_NODE };
		for (String name : nodeNames) {
			supportNodeNames.add(name);
		}

	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		if (supportNodeNames.contains(qName)) {
			enter(qName, attributes);
		}
		// A new group replaces the current one; DECS and DJCS do not advance the Counter, so their
		// path is the one left by the latest structure node.
		if (FBGC_NODE.equals(qName) || DECS_NODE.equals(qName) || DJCS_NODE.equals(qName)) {
			// 建立分部以下的分组
			group = new CheckDataGroup<CheckZBListingData>(counter.toFullPath());
			groups.add(group);
		}
		if (QDXM_NODE.equals(qName)) {
			// The listing is kept even when group is EMPTY, so that DEZM children still have a
			// target.
			listing = transAttibutesToData(attributes);
			group.addItem(listing);
		}
		// A DEZM counts only while a QDXM is open; listing is cleared when its QDXM ends.
		if (DEZM_NODE.equals(qName)) {
			if (listing != null) {
				listing.addQuotaData(readQuota(attributes));
			}
		}
	}

	private CheckZBData readQuota(Attributes attributes) {
		CheckZBData quotaData = new CheckZBData();
		quotaData.setName(attributes.getValue("XMMC"));
		quotaData.setUnit(attributes.getValue("JLDW"));
		quotaData.setQty(attributes.getValue("GCSL"));
		return quotaData;
	}

	private CheckZBListingData transAttibutesToData(Attributes attributes) {
		String[] attValues = new String[TO_CHECK_ATTRIBUTES.length];
		int pos = 0;
		for (String attr : TO_CHECK_ATTRIBUTES) {
			attValues[pos++] = attributes.getValue(attr);
		}
		CheckZBListingData data = new CheckZBListingData();
		data.setCode(attValues[0]);
		data.setName(attValues[1]);
		data.setUnit(attValues[2]);
		data.setQty(setValue(attValues[3]));
		data.setFeature(attValues[4]);
		// True only for "true" in any letter case or for "1"; any other value, or a missing
		// attribute, gives false.
		data.setMain("true".equalsIgnoreCase(attValues[5]) || "1".equalsIgnoreCase(attValues[5]));
		data.setCtrlPrice(attValues[6]);
		data.setCtrlTotal(attValues[7]);
		return data;
	}

	/**
	 * A missing (null) or non-numeric quantity yields "0"; otherwise the parsed double is
	 * formatted by StringUtil.formatDecimalByDef.
	 */
	private String setValue(String value) {
		String result = "0";
		try {
			double val = Double.valueOf(value);
			result = StringUtil.formatDecimalByDef(val);
		} catch (NumberFormatException | NullPointerException e) {
			// nothing to do;
		}
		return result;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		if (FBGC_NODE.equals(qName) || DECS_NODE.equals(qName) || DJCS_NODE.equals(qName)) {
			// 结束分部以下的项目, 如果只有一条空数据,则把清单去除
			if (group.getItemSize() == 1) {
				CheckZBListingData aListing = group.getItems().get(0);
				if (StringUtil.isStringEmptyOrNull(aListing.getName())
						&& StringUtil.isStringEmptyOrNull(aListing.getCode())) {
					group.getItems().clear();
				}
			}
			// Listings that follow until the next group opens go to EMPTY and are dropped.
			group = EMPTY;
		} else if (QDXM_NODE.equals(qName)) {
			listing = null;
		}
	}

	/**
	 * A DWGC attaches to the most recent DXGC and an FBGC to the most recent DWGC; CSFBGC adds
	 * nothing to the tree, and the Counter is updated after the tree in every case.
	 */
	private void enter(String qName, Attributes attributes) {

		if (DXGC_NODE.equals(qName)) {
			lastSubProject = new StructDescrp();
			lastSubProject.setName(attributes.getValue("DXGCMC"));
			structs.add(lastSubProject);
		} else if (DWGC_NODE.equals(qName)) {
			StructDescrp desp = new StructDescrp();
			lastSubProject.addChild(desp);
			desp.setName(attributes.getValue("DWGCMC"));
			desp.setExtra(attributes.getValue("ZYLB"));
			lastUnitProject = desp;
		} else if (FBGC_NODE.equals(qName)) {
			StructDescrp desp = new StructDescrp();
			lastUnitProject.addChild(desp);
			desp.setName(attributes.getValue("FXGCMC"));
		}

		counter.enter(qName);
	}

	@Override
	public List<StructDescrp> getStructs() {
		return structs;
	}

	@Override
	public List<CheckDataGroup<CheckZBListingData>> getGroups() {
		return groups;
	}

}
