/*
 * XStream converter that builds a DistrictCode from a District element's NAME and CODE attributes.
 * It claims only the DistrictCode type and writes nothing when marshalling, so it serves reading
 * the district file in MateSourceUtil.
 */
package com.drametia.mole.bid.converter17;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class MateSourceConverter implements Converter
{
    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class type)
    {
        return DistrictCode.class.equals(type);
    }

    public void marshal(Object object, HierarchicalStreamWriter writer, MarshallingContext context)
    {

    }

    /**
     *通过&lt;District NAME="广州" CODE="030100"/&gt;
     *读取地区名称与编码
     */
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        String name = reader.getAttribute("NAME");
        String code = reader.getAttribute("CODE");
        DistrictCode districtCode = new DistrictCode();
        districtCode.setName(name);
        districtCode.setCode(code);
        return districtCode;
    }

}
