/*
 * Turns one fee condition into MC (name) and NR (value) entries and back, building a new Cond from
 * the same two entries on read; readCondSet reads these same names as attributes.
 */
package com.drametia.mole.bid.xml.base;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class XMLCondConverter extends XMLBaseConverter{

	public XMLCondConverter(ConvertConfig config) {
		super(config);
	}
	
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context){
		Cond cond=(Cond) source;	
		writerStr(writer, "MC", cond.getName());
		writerStr(writer, "NR", cond.getValue());		
	}
	
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		Cond cond = new Cond();
		cond.setName(readStrValue(reader, "MC"));
		cond.setValue(readStrValue(reader, "NR"));
		return cond;
	}

	/**
	 * Matches only the exact Cond class, not subclasses.
	 */
	public boolean canConvert(Class type) {
		return Cond.class.equals(type);
	}
}
