/*
 * Template converter: unmarshal calls build to create the target object, then passes it to
 * readNextInfo to walk the child nodes. Subclasses override both hooks; with the defaults here,
 * unmarshal reads nothing and returns null.
 */
package com.drametia.mole.bid.dynamics.conterverV1_0;

import com.drametia.mole.bid.xml.base.XMLBaseConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public class BidBaseConverter extends XMLBaseConverter {
	public BidBaseConverter(ConvertConfig config) {
		super(config);
	}
	
	public Object unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context){
		Object obj = this.build(reader);
		this.readNextInfo(reader, context,obj);
		return obj;
	}
	
	protected Object build(HierarchicalStreamReader reader){
		return null;
	}
	
	protected void readNextInfo(HierarchicalStreamReader reader,UnmarshallingContext context,Object obj){
		
	}

	@Override
	public boolean canConvert(Class type) {
		// Keeps the parent's type check; the subclasses in this package replace it with an exact
		// class match.
		return super.canConvert(type);
	}
}
