/*
 * Chooses a GUID mapping implementation by where the configured XML type falls in the enum's
 * declaration order.
 */
package com.drametia.mole.bid.converter;

import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;

public class SZGuidExportManager {
	/**
	 * 
	 * 根据转换配置的XML版本生成对应深圳guid版本的转化器
	 * 
	 */
	public static ISZGuidExportMapping getGuidExportMapping(ConvertConfig config) {
		// Types before XML2011_v1_2 get V1_0, types up to and including XML2016 get V1_2, and
		// later ones get 2016 V1_1.
		if (config.getXmlType().ordinal() < XML_TYPE.XML2011_v1_2.ordinal()) {
			return new SZGuid2011_V1_0ExportMapping();
		} else if (config.getXmlType().ordinal() <= XML_TYPE.XML2016.ordinal()) {
			return new SZGuid2011_V1_2ExportMapping();
		} else {
			return new SZGuid2016_V1_1ExportMapping();
		}
	}
}
