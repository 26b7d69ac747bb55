/*
 * Converts a Cond to and from XStream nodes. Marshal writes the name under MC and the value under
 * NR, and unmarshal builds a new Cond by reading those same two keys back.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.core.costlib.condition.Cond;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * 条件处理
 */
public class BidCondConverter extends BidAbstractConverter implements Converter {
	
	@Override
	protected String[] getProperties() {
		return null;
	}
	
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Cond ocond = (Cond) source;
		writerStr(writer, "MC", ocond.getName());
		writerStr(writer, "NR", ocond.getValue());
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {		
		Cond cond = new Cond();
		cond.setName( readStrValue(reader,"MC" ));
		cond.setValue(readStrValue(reader,"NR"));
		return cond;
	}
	
	public boolean canConvert(Class type) {
		// This uses equals rather than isAssignableFrom, so only Cond itself is claimed by this
		// converter, not a subclass.
		return Cond.class.equals(type);
	}
}
