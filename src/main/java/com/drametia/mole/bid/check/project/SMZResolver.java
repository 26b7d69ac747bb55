/*
 * Collects each RYJXXMX element into an RYJInfoItem, reading every attribute as a string. A
 * missing attribute becomes an empty string, and a detail whose GHSJ is empty or missing is
 * skipped entirely. The items accumulate in document order and are read through getRyjInfoItems
 * after parsing.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.cost.business.project.RYJInfoItem;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SMZResolver extends DefaultHandler {
	
	private List<RYJInfoItem> ryjInfoItems = new ArrayList<RYJInfoItem>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if ("RYJXXMX".equals(qName)) {			
			RYJInfoItem readRYJXXMX = readRYJXXMX(attributes);
			if(readRYJXXMX != null){
				ryjInfoItems.add(readRYJXXMX);
			}
		}
	}

	// 没有GHSJ属性的明细不读取
	private RYJInfoItem readRYJXXMX(Attributes attributes) {
		// Because readStrValue maps null to "", this single check covers both a missing GHSJ and
		// an empty one.
		String ghsj = readStrValue(attributes,"GHSJ");
		if(StringUtil.isStringEmptyOrNull(ghsj)){
			return null;
		}
		RYJInfoItem ryjInfoItem = new RYJInfoItem();
		// GHSJ is read a second time here, so the stored value matches the one just checked.
		readRYJInfoAttr(attributes, ryjInfoItem);
		return ryjInfoItem;
	}

	private void readRYJInfoAttr(Attributes attributes, RYJInfoItem ryjInfoItem) {
		// 获取时间
		ryjInfoItem.setGhSJ(readStrValue(attributes,"GHSJ"));
		ryjInfoItem.setCpuNo(readStrValue(attributes,"CPUXLH"));
		ryjInfoItem.setMemNo(readStrValue(attributes,"NCXLH"));
		ryjInfoItem.setHardDiskNo(readStrValue(attributes,"YPXLH"));
		ryjInfoItem.setIpAddr(readStrValue(attributes,"IPDZ"));
		ryjInfoItem.setMacNo(readStrValue(attributes,"WKDZ"));
		ryjInfoItem.setLockNo(readStrValue(attributes,"JMSXLH"));
		ryjInfoItem.setSoftwareVer(readStrValue(attributes,"RJBBH"));
		ryjInfoItem.setPrjName(readStrValue(attributes,"ZBXMMC"));
		ryjInfoItem.setBd(readStrValue(attributes,"BDMC"));
		ryjInfoItem.setTbr(readStrValue(attributes,"TBRMC"));
		ryjInfoItem.setRjgsmc(readStrValue(attributes,"RJGSMC"));
		ryjInfoItem.setAuthName(readStrValue(attributes,"JMSSYR"));
		ryjInfoItem.setAuthCode(readStrValue(attributes,"SHXYDM"));
		ryjInfoItem.setAuthTime(readStrValue(attributes,"DJBGRQ"));
		
		ryjInfoItem.setRjgn(readStrValue(attributes, "RJGN"));

		
	}

	/**
	 * Maps a missing attribute to "", so the setters above never get null from this method.
	 */
	private String readStrValue(Attributes attributes, String name) {
		String value = attributes.getValue(name);
		return value==null?"":value;
	}

	/**
	 * Returns the list the handler fills, so it is complete only after parsing ends.
	 */
	public List<RYJInfoItem> getRyjInfoItems() {
		return ryjInfoItems;
	}
}
