/*
 * Reads the same ZYCLSB rows as MateResolver into the inherited list, but treats two rows as
 * duplicates when their codes alone match. Because the parent's add and readMate are private, both
 * SAX callbacks are overridden here so that this class's own flag and add are used.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.support.tools.StringUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MateResolver2017 extends MateResolver {


	// 专业材料、设备
	private static final String ZYCLSB_NODE = "ZYCLSB";
	// 材料信息
	private static final String CLXX_NODE = "CLXX";
	// 设备信息
	private static final String SBXX_NODE = "SBXX";
	// 机械信息
	private static final String JXXX_NODE = "JXXX";

	/**
	 * Separate from the parent's flag; both SAX callbacks are overridden, so only this flag is
	 * read and written.
	 */
	private boolean isMyself = false;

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


	// 仅按编号去重
	private void add(CheckZBMateData zbMate) {
		if (zbMate == null) {
			return;
		}
		boolean isHave = false;
		for (CheckZBMateData checkMate : groups) {
			if (StringUtil.sameStr(checkMate.getCode(), zbMate.getCode())) {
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
		mate.setBeforePrice(Double.valueOf(attributes.getValue("SQDJ")));
		mate.setZzsl(Double.valueOf(attributes.getValue("ZZSL")));
		mate.setAfterPrice(Double.valueOf(attributes.getValue("SHDJ")));
		return mate;
	}
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (ZYCLSB_NODE.equals(qName)) {
			isMyself = false;
		}
	}
}
