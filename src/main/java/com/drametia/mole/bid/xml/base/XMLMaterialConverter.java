/*
 * Hands the config to XMLBaseConverter; unmarshal returns null for every input, so reading builds
 * no material object.
 */
package com.drametia.mole.bid.xml.base;

import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public class XMLMaterialConverter extends XMLBaseConverter {

	public XMLMaterialConverter(ConvertConfig config) {
		super(config);
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		return null;
	}
}
