/*
 * Converts a sub project to and from XML through XStream. On export, marshal writes the sub
 * project's own values (XH, DXGCMC, JE, AQWMF, TZSY) and then hands each child unit project to the
 * context as a DWGC node. If there are no children, it writes a blank DWGC instead. On import,
 * unmarshal creates a sub project through the shared helper controller and delegates each DWGC
 * child back to the context. TZSY is the value BidSurveyConverter17 stores in the shared config,
 * so the survey must be marshalled first for it to be current.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.mole.bid.converter.BidAbstractConverter;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

/**
 * 单项工程写入类
 * 
 */
@SuppressWarnings("rawtypes")
public class BidSubProjectConverter17 extends BidAbstractConverter implements Converter {
	protected ConvertConfig config;

	/**
	 * 写入数据的构造函数
	 * 
	 * @param _config 导入导出标准设定
	 */	
	
	public BidSubProjectConverter17(ConvertConfig _config) {
		config = _config;
	}

	@Override
	protected String[] getProperties() {
		return null;
	}
  /**
	 * 获取导出的单位工程
	 * 
	 * @param _subproject
	 * @return
	 */
	protected List<BaseItem> getExportUnitProjects(SubProject _subproject) {
		return _subproject.getChildren();
	}
	/**
	 * 生成数据文件
	 * 写入单项工程节点
	 * 
	 */
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		SubProject subproject = (SubProject) source;
		int dec = -2;
        //序号及费用
		wrieDXGCFYMX(writer,subproject,dec);
		
        //单位工程信息
		List<BaseItem> items = getExportUnitProjects(subproject);
		// A null or empty list falls through to the blank-node path, so the output always carries
		// at least one DWGC.
		if (items != null && !items.isEmpty()) {
			for (BaseItem item : items) {
				writeObj(context, writer, "DWGC", (UnitProject) item);
			}
		} else {
			// Stays false unless the root is a Project.
			boolean quotaPriceType = false;
			IBaseItem root = subproject.getRoot();
			if (root instanceof Project) {
				quotaPriceType = ((Project) root).isQuotaPricingType();
			}
			writeEmptyUnitProject(writer, quotaPriceType);
		}
	
	}

	/**
	 * 单位工程未取到数据写上空node节点
	 * 
	 * @param writer
	 */
	protected void writeEmptyUnitProject(HierarchicalStreamWriter writer, boolean quotaPriceType) {
		BidConverterUtil17.writeBlankNode4DWGC(writer, config, quotaPriceType);
	}
	/**
	 * 
	 * 写入单项工程费用明细节点信息
	 * 
	 * @param writer 流写入器
	 * @param subproject 单项工程
	 * @param dec
	 */
	protected void wrieDXGCFYMX(HierarchicalStreamWriter writer, SubProject subproject, int dec) {
		// One-based position under the owner; for example, a sub project at index 2 is written as
		// "3".
		writerStr(writer, "XH", String.valueOf(((BaseItem) subproject.getOwner()).indexOf(subproject) + 1));	
		writerStr(writer, "DXGCMC", subproject.getName());
		String totalNodeName = "JE";
		// A listing export writes both amounts as the literal "0". Otherwise, FBJ mode takes the
		// total from the FBJHJ result value, and the other mode takes the bid cost item total.
		if (config.isExportListing()) {
			writerStr(writer, totalNodeName, "0");
			writerStr(writer, "AQWMF", "0");
		} else {
			double total = 0, aqwmf = 0 ;
			if(config.isExportFBJ()) {
				total = ValueSetUtil.getValue("FBJHJ", subproject.getResultValueSet());
				aqwmf = getFBJAQWMF(subproject);
			} else {
				total =  CostItemUtil.getBidCostItemTotal(subproject);
				aqwmf = getAQWMF(subproject);
			}
			
			writerDec(writer, totalNodeName, total, dec);
			writerDec(writer, "AQWMF", aqwmf, dec);
		}	
		writerStr(writer, "TZSY", getTZSY(subproject));
	}

	@Override
	protected Double getAQWMF(CostItem costItem){
		// Sums each listed name and skips null values, so a missing AQWMSGFHJ yields 0.0 rather
		// than failing.
		String[] names = new String[]{"AQWMSGFHJ"};
		double aqwmf = 0d;
		for (String name : names) {
			Double value = costItem.getValueByName(name);
			if (value != null) {
				aqwmf += value;
			}
		}
        return aqwmf;
	}
	/**
	 * 系统调整序号
	 * 
	 * @param subProject
	 * @return
	 */
	protected String getTZSY(SubProject subProject) {
		return config.getLastTZSY();
	}

 //将文件读取转换成Java对象
    /**
    * 读取单项工程节点,并转换其下的单位工程节点
    * 
    */
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// A missing or empty name creates nothing and returns null.
		String name = reader.getAttribute("DXGCMC");
		if (name == null || "".equals(name)) {
			return null;
		}
		// The sub project exists before its children are read, so it can be passed as the parent
		// to each DWGC conversion.
		SubProject subproject = BidProjectHelper.bidprojectCtrl.addSubProject(name);
		subproject.setTotal(readDecValue(reader, "JE"));
		String nodeName = "";
		// Only DWGC children are converted and others are skipped; each moveDown is paired with a
		// moveUp so the reader stays on this node.
		while (reader.hasMoreChildren()) {
			reader.moveDown(); 
			nodeName = reader.getNodeName();
			if ("DWGC".equals(nodeName)) {
				context.convertAnother(subproject, UnitProject.class);
			}
			reader.moveUp();
		}
		return subproject;
	}
	
    //判断是否满足转换条件
	public boolean canConvert(Class type) {
		if (SubProject.class.equals(type)) {
			return true;
		}
		return false;
	}

}
