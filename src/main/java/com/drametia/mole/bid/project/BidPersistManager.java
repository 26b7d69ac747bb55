/*
 * Chooses the persistence implementation for an XML_TYPE by reflection. It builds a class name
 * from the first four-digit run in the type's name plus its inner version, then instantiates that
 * class. It falls back to BidSystemPersist when the class is missing or cannot be created.
 */
package com.drametia.mole.bid.project;

import com.drametia.mole.bid.project.persistent.BidSystemPersist;
import com.drametia.mole.bid.project.persistent.intf.IBidSysPersist;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BidPersistManager {
	private static final Pattern GUID_YEAR_PATTERN = Pattern
			.compile("(\\d{4})");
	
	public static IBidSysPersist getBidPersist(XML_TYPE expType) {
		String xmlName = expType.getName();
		Matcher matcher = GUID_YEAR_PATTERN.matcher(xmlName);
		String year ="";
		if (matcher.find()) {
			year = matcher.group(1);
		}
		String handleCls = "BidSystemPersist";
		
		// persistence class is named after the guideline year and inner version
		if (!StringUtil.isStringEmptyOrNull(year) ) {
			// For example, a name containing 2013 with inner version 1.0 gives
			// BidSystemPersist13V1_0; a name without four digits keeps the plain BidSystemPersist.
			handleCls += year.substring(2);
			String version = expType.getInnerVersion();
			version = version.replaceAll("\\.", "_");
			handleCls+= "V"+version;
		}
		handleCls = "com.drametia.mole.bid.project.persistent."+handleCls;
		
		Class<?> perCls;
		try {
			perCls = Class.forName(handleCls);
			// The class needs an accessible no-argument constructor; the cast is outside the
			// caught exceptions.
			return (IBidSysPersist) perCls.newInstance();
		} catch (ClassNotFoundException e) {
			System.out.println("未找到根据导则规则命名的持久化类"+handleCls+"将按16导则规则导出。");
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return new BidSystemPersist();
	}
}
