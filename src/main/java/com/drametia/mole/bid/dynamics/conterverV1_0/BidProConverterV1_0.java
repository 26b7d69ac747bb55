/*
 * Entry converter for the project root: it fills the project held by BidProjectHelper from the
 * GCZJWJ root node and hands each DXGC child under GCZJZC to the SubProject converter. unmarshal
 * stores the project in a field that build and readNextInfo then use, so those hooks must only run
 * after it is set. Survey items record the pricing mode and the preparation category.
 */
package com.drametia.mole.bid.dynamics.conterverV1_0;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public class BidProConverterV1_0 extends BidBaseConverter {
	private Project project ;
	
	public BidProConverterV1_0(ConvertConfig config){
		super(config);
	}
	
	public Object unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context){
		project = BidProjectHelper.bidprojectCtrl.getProject();
    	if(project != null){
    		String name = reader.getNodeName();
    		// For any other root name, the project is returned without reading anything.
    		if ("GCZJWJ".equalsIgnoreCase(name)) {
    		   this.build(reader);
    		   this.readNextInfo(reader, context,null);
    		}
    		return project;
    	}
    	return null;
	}
	
	protected Object build(HierarchicalStreamReader reader){
		Survey survey = project.getSurvey();
		//特殊字段-碎砾石
		setSurveyItemValue(survey, "碎砾石", "定额默认");
		//计价类型
		String value = readStrValue(reader,"JJLX");
		// JJLX is normalised to three modes: for example, "定额计价" contains "定额" and becomes "定额计价",
		// "模拟清单计价" is kept, and other non-matching values become "清单计价".
		if(value != null && value.indexOf("定额") >=0){
			value = "定额计价";
		}else if(StringUtil.sameStr("模拟清单计价", value)){
			value = "模拟清单计价";
		}else{
			value = "清单计价";
		}
		setSurveyItemValue(survey, "计价方式", value);//计价方式：定额计价，清单计价，模拟清单计价
		project.setCalcType(value);
		//编制类别
		value = readStrValue(reader,"BZLB");
		setSurveyItemValue(survey, "编制类型", value);
		// A control-price category marks the project as bidding under the 17 cost quota, and as
		// controlling otherwise.
		if("招标控制价".equals(value)){
			if(project.is17CostQuota()){
				project.setInBiding(true);
			}else{
				project.setInControlling(true);
			}
		}
		return project;
	}
	
	protected void readNextInfo(HierarchicalStreamReader reader,UnmarshallingContext context,Object obj){
		String nodeName = "";
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			nodeName = reader.getNodeName();
			if("GCZJZC".equals(nodeName)){
				while (reader.hasMoreChildren()) {
					reader.moveDown();
					nodeName = reader.getNodeName();
					if("DXGC".equals(nodeName)){//子项工程：DXGC
						// The project is passed as the parent while the registered SubProject
						// converter reads the DXGC node.
						context.convertAnother(project, SubProject.class);
					}
					reader.moveUp();
				}
			}
			reader.moveUp();
		}
	}
	
	private void setSurveyItemValue(Survey survey,String caption,String value){
		// A blank caption or a null value leaves the survey untouched; failures while creating or
		// updating the item are swallowed.
		if(caption == null || "".equals(caption.trim()) || value == null) return ;
		SurveyItem item = survey.getItemByName(caption);
		try{
			if(item == null){
				item = new SurveyItem();
				item.setName(caption);
				item.setValue(value);
				survey.add(item);
			}else{
				item.setValue(value);
			}
		}catch(Exception e){
			return ;
		}
	}

	public boolean canConvert(Class clz) {
		return Project.class.equals(clz);
	}
}
