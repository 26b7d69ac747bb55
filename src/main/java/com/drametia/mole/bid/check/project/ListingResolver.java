/*
 * SAX handler that reads a ZB XML document into two results. The first is a tree of StructDescrp
 * entries for DXGC, DWGC and FXGC elements. The second is a flat list of CheckDataGroup objects
 * holding the QDXM rows found inside each FXGC, DECS or DJCS element. startElement tracks position
 * with Counter, whose four indices become the key of each new group, and keeps the newest group in
 * the group field so the following QDXM rows go into it. Ending a group element restores EMPTY,
 * and getStructs and getGroups are read once parsing ends.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * @ClassName: ListingResolver
 * @Description: xml文件解析器
 */
public class ListingResolver extends DefaultHandler {

	/**
	 * 生成项目节点
	 */
	private static final String CSFXGC_NODE = "CSFXGC";

	/**
	 * 生成子项节点
	 */
	private static final String CSXM_NODE = "CSXM";

	/**
	 * 单位工程
	 */
	private static final String DWGC_NODE = "DWGC";

	/**
	 * 标段节点
	 */
	private static final String DXGC_NODE = "DXGC";
	
	/**
	 * 单价措施
	 */
	private static final String DECS_NODE = "DECS";

	/**
	 * 单价措施
	 */
	private static final String DJCS_NODE = "DJCS";

	/**
	 * 分项工程
	 */
	private static final String FXGC_NODE = "FXGC";

	/**
	 * 清单子项
	 */
	private static final String QDXM_NODE = "QDXM";

	/**
	 * 最近进入的DXGC节点对应的结构
	 */
	private StructDescrp lastSubProject = new StructDescrp();

	/**
	 * 最近进入的DWGC节点对应的结构
	 */
	private StructDescrp lastUnitProject = new StructDescrp();

	/**
	 * 代表了dxgc-dwgc-其它 的结构体
	 */
	private List<StructDescrp> structs = new ArrayList<StructDescrp>();
	
	/**
	 * Attribute names read from each QDXM row; the order matters, because transAttibutesToData
	 * maps positions 0 to 4 to code, name, unit, quantity and feature.
	 */
	private static final String[] TO_CHECK_ATTRIBUTES = { "XMBM", "XMMC",
			"JLDW", "GCSL", "XMTZ" };
	
	/**
	 * @ClassName: Counter
	 * @Description: 描述结构的计数器
	 */
	private static class Counter {
		/**
		 * 标段工程计数
		 */
		private int dxgc = -1;
		
		/**
		 * 单位工程计数
		 */
		private int dwgc = -1;
		
		/**
		 * 分项工程计数
		 */
		private int fbgc = -1;
		
		/**
		 * FXGC和CSFXGC的共同计数
		 */
		private int fxorcs = -1;

		/**
		 * @Title: enter 
		 * @Description: 进入xml文本
		 * @param qName
		 */
		public void enter(String qName) {
			// Each index starts at -1 and is incremented on entering its element, so the first one
			// is 0. Entering a higher level resets the lower indices. CSXM resets only fbgc, and
			// DECS or DJCS change nothing.
			if (DXGC_NODE.equals(qName)) {
				dxgc++;
				fbgc = -1;
				dwgc = -1;
			} else if (DWGC_NODE.equals(qName)) {
				dwgc++;
				fbgc = -1;
			} else if (FXGC_NODE.equals(qName)) {
				fbgc++;
				// fxorcs records which element last advanced fbgc: 0 for FXGC, 1 for CSFXGC. Both
				// kinds share the fbgc sequence.
				fxorcs = 0;
			} else if (CSFXGC_NODE.equals(qName)) {
				fbgc++;
				fxorcs = 1;
			} else if (CSXM_NODE.equals(qName)) {
				fbgc = -1;
			}
		}
		
		public String toFullPath() {
			return String.format("%d.%d.%d.%d", dxgc,dwgc,fbgc,fxorcs);
		}
	}
	
	/**
	 * 计数
	 */
	private Counter counter = new Counter();
	
	/**
	 * These elements update the structure tree and the counter; QDXM is absent because it only
	 * adds rows.
	 */
	private Set<String> supportNodeNames = new HashSet<String>();
	
	public ListingResolver() {
		String[] nodeNames = new String[] {DXGC_NODE,DWGC_NODE,
				FXGC_NODE,CSXM_NODE,CSFXGC_NODE,DECS_NODE,DJCS_NODE};
		for (String name:nodeNames) {
			supportNodeNames.add(name);
		}
	}
	
	/**
	 * @Title: startElement 
	 * @Description: 读取节点,首先进入DXGC节点
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param attributes
	 * @throws SAXException
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (supportNodeNames.contains(qName)) {
			enter(qName,attributes);
		}
		// DECS and DJCS do not move the counter, so their groups take the path of the current
		// position.
		if (FXGC_NODE.equals(qName)||DECS_NODE.equals(qName)
				||DJCS_NODE.equals(qName)) {
			group = new CheckDataGroup<CheckZBListingData>(counter.toFullPath());
			groups.add(group);
		}
		if (QDXM_NODE.equals(qName)) {
			String name = attributes.getValue("XMMC");
			String code = attributes.getValue("XMBM");
			// Rows with neither a name nor a code are skipped.
			if (StringUtil.isStringEmptyOrNull(name) && StringUtil.isStringEmptyOrNull(code)) {
				return;
			}
			group.addItem(transAttibutesToData(attributes));
		}
	}

	private CheckZBListingData transAttibutesToData(Attributes attributes) {
		String[] attValues = new String[TO_CHECK_ATTRIBUTES.length];
    	int i = 0;
    	for (String attr:TO_CHECK_ATTRIBUTES) {
    		attValues[i++] = attributes.getValue(attr);
    	}
    	CheckZBListingData data = new CheckZBListingData();
    	data.setCode(attValues[0]);
    	data.setName(attValues[1]);
    	data.setUnit(attValues[2]);
    	data.setQty(setValue(attValues[3]));
    	data.setFeature(attValues[4]);
    	return data;
	}

	private String setValue(String value) {
		String result = "0";
		// A missing quantity becomes 0, and so does one that does not parse as a number; a valid
		// value is formatted by StringUtil.formatDecimalByDef.
		if (value == null) {
			return result;
		}
		try {
			double val = Double.valueOf(value);
			result = StringUtil.formatDecimalByDef(val);
		} catch (NumberFormatException e) {
		}
		return result;
	}

	/**
	 * @Title: endElement 
	 * @Description: 结束操作
	 * @param uri
	 * @param localName
	 * @param qName
	 * @throws SAXException
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
    	if (FXGC_NODE.equals(qName)||DECS_NODE.equals(qName)
    			||DJCS_NODE.equals(qName)) {
    		group = EMPTY;
    	}
    }
	
	/**
	 * 防止空
	 */
	private static final CheckDataGroup<CheckZBListingData> EMPTY = new CheckDataGroup<CheckZBListingData>(
			"") {
		// Ignoring added items lets startElement call group.addItem without a null check when a
		// QDXM row lies outside any group element.
		@Override
		public void addItem(CheckZBListingData data) {
		}
	};
	
	private CheckDataGroup<CheckZBListingData> group = EMPTY;

	private List<CheckDataGroup<CheckZBListingData>> groups = new ArrayList<CheckDataGroup<CheckZBListingData>>();
	
	private void enter(String qName, Attributes attributes) {
		// A DWGC is attached to the latest DXGC and an FXGC to the latest DWGC. Before any DXGC or
		// DWGC has been seen, they attach to the initial StructDescrp, which is never added to
		// structs.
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
		} else if (FXGC_NODE.equals(qName)) {
			StructDescrp desp = new StructDescrp();
			lastUnitProject.addChild(desp);
			desp.setName(attributes.getValue("FXGCMC"));
		}
		counter.enter(qName);
	}

	public List<StructDescrp> getStructs() {
		return structs;
	}

	public List<CheckDataGroup<CheckZBListingData>> getGroups() {
		return groups;
	}
}
