/*
 * XStream converter that writes a Cond as two string fields, MC for its name and NR for its value,
 * and reads the same two fields back into a new Cond.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.mole.bid.converter.BidAbstractConverter;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * 分部部位
 * 
 */
public class BidCondConverter17 extends BidAbstractConverter implements Converter
{

    @Override
    protected String[] getProperties()
    {
        return null;
    }

    // 序列化部位的名字和内容
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
    {
        Cond cond = (Cond)source;
        // 名字
        writerStr(writer, "MC", cond.getName());

        // 部位内容
        writerStr(writer, "NR", cond.getValue());
    }

    // 从HIERARCHICALSTREAM读数据返回一个部位
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        // Each unmarshal builds a fresh Cond holding only the MC and NR values.
        Cond cond = new Cond();
        cond.setName(readStrValue(reader, "MC"));// 名字
        cond.setValue(readStrValue(reader, "NR"));// 部位内容
        return cond;
    }

    // 判断对象类型
    public boolean canConvert(Class type)
    {
        // Only the exact Cond class is accepted, not its subclasses.
        return Cond.class.equals(type);
    }
}
