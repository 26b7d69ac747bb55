/*
 * Print converter for the sub-project node that adds no behaviour of its own: its constructor,
 * unmarshal and canConvert all pass straight through to XMLSubProjectConverter, so reading and
 * type matching follow the parent exactly.
 */
package com.drametia.mole.bid.xml.converter17;

import com.drametia.mole.bid.xml.base.XMLSubProjectConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

/**
 * 打印转换17--子项目
 *
 */
public class BidPrintSubProjectConverter17 extends XMLSubProjectConverter {

    public BidPrintSubProjectConverter17(ConvertConfig config) {
        super(config);
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        return super.unmarshal(reader, context);
    }

    @Override
    public boolean canConvert(Class type) {
        return super.canConvert(type);
    }

}
