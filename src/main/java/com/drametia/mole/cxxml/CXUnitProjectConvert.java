/*
 * Creates a UnitProject without a spec under the SubProject in the context, named from mc and
 * typed by a category derived from zylb. It then hands each fxgc child to the SpecListing
 * converter. The unit and the category are stored under "UnitProject" and "zylb" for the spec and
 * quota converters further down.
 */
package com.drametia.mole.cxxml;

import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 遗留XML之单位工程转换器
 *
 */
public class CXUnitProjectConvert implements Converter{

	/**
	 * Every value here is also a key of the quota converter's category table, so a dash-code
	 * lookup can find a spec.
	 */
	private Map<String, String> zylbMap = new HashMap<String, String>();
	
	private static final String DEFAULT_UNIT_TYPE = "土建";
	
	public CXUnitProjectConvert() {
		zylbMap.put("建筑工程", "土建");
		zylbMap.put("安装工程", "安装");
		zylbMap.put("市政工程", "市政");
		zylbMap.put("园林绿化工程", "园林");
		zylbMap.put("装饰装修工程", "装饰");
	}
	
	/**
	 * 将专业类别转换为专业名称，无法识别时默认为土建
	 */
	private String transZYLB(String zylb){
		if(StringUtil.isStringEmptyOrNull(zylb)){
			return DEFAULT_UNIT_TYPE;
		}
		
		// Example: "安装工程" gives "安装", and a value not listed gives "土建".
		String zy = zylbMap.get(zylb);
		return zy == null ? DEFAULT_UNIT_TYPE : zy;
	}
	
    public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {

    }

	@Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String name = reader.getAttribute("mc");
		if(name == null){
			name = "";
		}
		
		String zylb = transZYLB(reader.getAttribute("zylb"));
		
		SubProject sub = (SubProject)context.get("SubProject");
		UnitProject unit = new DocumentDirector().addUnitProjectWithNoSpec(sub, name, zylb, null, null, -1);
		
		context.put("UnitProject", unit);
		// Overwritten by each unit, so the quotas read under this unit's children use this unit's
		// category.
		context.put("zylb", zylb);
		
		while (reader.hasMoreChildren()) {
		    reader.moveDown();
			
		    String nodeName = reader.getNodeName();
		    if("fxgc".equals(nodeName)){
		    	context.convertAnother(unit, SpecListing.class);
		    }
		    
	        reader.moveUp();
		}
		
	    return unit;
    }

	@Override
    public boolean canConvert(Class type) {
	    return UnitProject.class.equals(type);
    }

}
