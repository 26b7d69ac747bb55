/*
 * Reads single-item project (单项工程) elements using XMLSubProjectConverter's logic with the given
 * config. Both overrides only forward to the parent.
 */
package com.drametia.mole.bid.xml.converter;

import com.drametia.mole.bid.xml.base.XMLSubProjectConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

/**
 * @ClassName: BidPrintSubProjectConverter
 * @Description: 单项工程解析
 */
public class BidPrintSubProjectConverter extends XMLSubProjectConverter {

    public BidPrintSubProjectConverter(ConvertConfig config) {
        super(config);
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context) {
        // The parent's result is returned unchanged.
        return super.unmarshal(reader, context);
    }
    @Override
    public boolean canConvert(Class type) {
        return super.canConvert(type);
    }
}
