/*
 * Collects material, equipment and machinery rows (CLXX, SBXX, JXXX) that appear inside a ZYCLSB
 * element into one list, keeping the first of any duplicates. A flag raised when ZYCLSB starts and
 * lowered when it ends gates the reading, so rows elsewhere in the document are ignored. The list
 * is protected so that subclasses fill the same one.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MateResolver extends DefaultHandler {

	// 专业材料、设备
	private static final String ZYCLSB_NODE = "ZYCLSB";
	// 材料信息
	private static final String CLXX_NODE = "CLXX";
	// 设备信息
	private static final String SBXX_NODE = "SBXX";
	// 机械信息
	private static final String JXXX_NODE = "JXXX";

	/**
	 * Raised only between the start and end of ZYCLSB.
	 */
	private boolean isMyself = false;

	protected List<CheckZBMateData> groups = new ArrayList<CheckZBMateData>();

	// BH:编号
	// MC:名称
	// GG:规格
	// DW:单位
	// SQDJ:信息价
	// ZZSL:增值税率
	// SHDJ:折后价

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (ZYCLSB_NODE.equals(qName)) {
			isMyself = true;
		}
		if (CLXX_NODE.equals(qName) || SBXX_NODE.equals(qName) || JXXX_NODE.equals(qName)) {
			if (groups != null && isMyself) {
				add(readMate(attributes));
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (ZYCLSB_NODE.equals(qName)) {
			isMyself = false;
		}
	}

	/**
	 * Linear scan over the kept rows: a row whose code, name, spec and unit all match an earlier
	 * one under StringUtil.sameStr is dropped, even if its prices differ.
	 */
	private void add(CheckZBMateData zbMate) {
		if (zbMate == null) {
			return;
		}
		boolean isHave = false;
		for (CheckZBMateData checkMate : groups) {
			if (StringUtil.sameStr(checkMate.getCode(), zbMate.getCode())
					&& StringUtil.sameStr(checkMate.getName(), zbMate.getName())
					&& StringUtil.sameStr(checkMate.getSpec(), zbMate.getSpec())
					&& StringUtil.sameStr(checkMate.getUnit(), zbMate.getUnit())) {

				isHave = true;
				break;
			}
		}
		if (!isHave) {
			groups.add(zbMate);
		}
	}

	private CheckZBMateData readMate(Attributes attributes) {
		CheckZBMateData mate = new CheckZBMateData();
		mate.setCode(attributes.getValue("BH"));
		mate.setName(attributes.getValue("MC"));
		mate.setSpec(attributes.getValue("GG"));
		mate.setUnit(attributes.getValue("DW"));
		// A price value that is not numeric throws NumberFormatException out of startElement.
		mate.setBeforePrice(Double.valueOf(attributes.getValue("SQDJ")));
		mate.setZzsl(Double.valueOf(attributes.getValue("ZZSL")));
		mate.setAfterPrice(Double.valueOf(attributes.getValue("SHDJ")));
		return mate;
	}

	public List<CheckZBMateData> getGroups() {
		return groups;
	}
}
