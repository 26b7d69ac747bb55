/*
 * Builds a Content object for XStream by handing the current node to ConvertProc.readContent, and
 * claims only the Content class.
 */
package com.drametia.mole.eqd.converter;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.mole.eqd.util.ConvertProc;
import com.drametia.mole.eqd.util.EQDHolder;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

/**
 * 内容转换
 * @ClassName: EQDContentConverter   
 */
public class EQDContentConverter extends EQDBaseConverter
{

	public EQDContentConverter(ConvertProc proc, EQDHolder holder) {
		super(proc, holder);
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context)
	{
		return getProc().readContent(reader);
	}

    @Override
	public boolean canConvert(Class type)
	{
		// Exact class match, so subclasses of Content are not handled here.
		return Content.class.equals(type);
	}

}
