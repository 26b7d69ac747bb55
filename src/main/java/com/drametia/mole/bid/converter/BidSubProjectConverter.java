/*
 * Converts a SubProject to and from the bid XML nodes through XStream. Export writes a header with
 * the sub-project's position, name and totals, then a fee section with one row per unit project,
 * then each unit project through its own converter. Formats before XML2016 also get an
 * equipment-cost section. When only listings are exported, amounts are written as 0. Import
 * creates a sub-project through the shared controller and passes each unit-project node to another
 * converter, while protected steps let subclasses change which unit projects or which equipment
 * cost are exported.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

public class BidSubProjectConverter extends BidAbstractConverter implements Converter{
	protected ConvertConfig config;
	
	public BidSubProjectConverter(ConvertConfig config){
		this.config = config;
        
	}
	
	@Override
	protected String[] getProperties() {
		return null;
	}
	
	/**
	 * Hook for subclasses; by default every child is exported, and each one is later cast to
	 * UnitProject.
	 */
	protected List<BaseItem> getExportUnitProjects(SubProject subproject){
		return subproject.getChildren();
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		SubProject subproject = (SubProject)source;
		int dec = -2;
		wrieDXGCFYMX(writer, subproject, dec);
		List<BaseItem> items = getExportUnitProjects(subproject);
		if(items != null && !items.isEmpty()){
			if(config.isExportListing()) {
				writer.startNode("DXGCF");
				// XH is the 1-based row position, so the first unit project gets 1.
				for(int i = 0; i <= items.size() - 1; i++){
					UnitProject unitproject = (UnitProject)items.get(i);
					writer.startNode("FYXM");
					writerStr(writer, "XH", String.valueOf(i+1));
					writerStr(writer, "XMMC", unitproject.getName());
					writerStr(writer, "FL", "0");
					writerStr(writer, "JE", "0");
					writerStr(writer, "JSBF", "");
					writerStr(writer, "AQWMF", "0");
					writerStr(writer, "GF", "0");
					writer.endNode();
				}
				writer.endNode();
			} else{
				writeDWGCF(writer, subproject, items);
			}
			for(BaseItem item : items){
				writeObj(context, writer, "DWGC", (UnitProject)item);
			}
			// Formats before XML2016 get an SBF section whether or not there are unit projects.
			if(config.getXmlType().ordinal() < XML_TYPE.XML2016.ordinal()){
				writeSBF(subproject,writer);
			}
		}else{
			boolean quotaPriceType = false;
			// The pricing type comes from the root only when the root is a Project; otherwise
			// false is passed for the blank unit-project node.
			IBaseItem root = subproject.getRoot();
			if(root instanceof Project){
				quotaPriceType = ((Project)root).isQuotaPricingType();
			}
			BidConverterUtil.writeBlankNode4DXGCF(writer);
			BidConverterUtil.writeBlankNode4DWGC(writer, config, quotaPriceType);
			if(config.getXmlType().ordinal() < XML_TYPE.XML2016.ordinal()){
				writeSBF(subproject,writer);
			}
		}
	}
	
	/**
	 * XH is the sub-project's 1-based index within its owner, so the third child writes 3, and the
	 * owner must be a BaseItem. Amounts here use the fixed precisions -2 and 0, unlike the
	 * per-unit rows.
	 */
	protected void wrieDXGCFYMX(HierarchicalStreamWriter writer, SubProject subproject, int dec){
		writerStr(writer, "XH", String.valueOf(((BaseItem)subproject.getOwner()).indexOf(subproject)+1));
		writerStr(writer, "DXGCMC", subproject.getName());
		String totalNodeName = "JE";
		if(config.isExportListing()) {
			writerStr(writer, totalNodeName, "0");
			writerStr(writer, "AQWMF", "0");
			writerStr(writer, "GF", "0");
		}else{
			writerDec(writer, totalNodeName, CostItemUtil.getBidCostItemTotal(subproject),dec);
			writerDec(writer, "AQWMF", this.getAQWMF(subproject),0);
			writerDec(writer, "GF", CostItemUtil.getBidCostItemGFTotal(subproject),0);
		}
	}
	
	@SuppressWarnings("cast")
	protected void writeDWGCF(HierarchicalStreamWriter writer, SubProject subproject,List<BaseItem> items){
		Project project = (Project)subproject.getRoot();
		// All amounts in the rows use the project's precision setting for a unit project's Total;
		// the new UnitProject only selects that setting.
		int totalDec = project.getProjectParam().getPrecision(new UnitProject(), "Total");
		writer.startNode("DXGCF");
		for(int i = 0; i <= items.size() - 1; i++){
			UnitProject unitproject = (UnitProject)items.get(i);
			writer.startNode("FYXM");
			writerStr(writer, "XH", String.valueOf(i+1));
			writerStr(writer, "XMMC", unitproject.getName());
			writerStr(writer, "FL", "0");
			
			double sbfhj = getAllSBF(unitproject);
			double totalWithoutSBF = FuncMath.roundFloatTo(CostItemUtil.getBidCostItemTotal(unitproject), totalDec);
			// older formats list equipment costs separately unless they are exported with the unit project
			if(config.getXmlType().ordinal() < XML_TYPE.XML2016.ordinal() && 
					!config.isExportSBF()){
				// Example with precision 2: a total of 1000.456 and equipment of 200 give JE
				// 800.46 here, while newer formats or SBF export write 1000.46.
				totalWithoutSBF = FuncMath.roundFloatTo((CostItemUtil.getBidCostItemTotal(unitproject) - sbfhj), totalDec);
			}
			writerDec(writer, "JE", totalWithoutSBF,totalDec);
			writerStr(writer, "JSBF", "");
			writerDec(writer, "AQWMF", getAQWMF(unitproject),totalDec);
			writerDec(writer, "GF", unitproject.getValueByName("GFHJ"),totalDec);
			writer.endNode();
		}
		writer.endNode();
	}
	
	protected void writeSBF(SubProject subProject, HierarchicalStreamWriter writer){
		writer.startNode("SBF");
		double sbfhj = this.getExportSBF(subProject);
		// The SBF node is always written; a row is added only for a positive equipment cost, so a
		// zero or negative cost leaves the node empty.
		if(sbfhj > 0){
			writer.startNode("FYXM");
			writerStr(writer, "XH", "1");
			writerStr(writer, "XMMC", "设备购置费");
			writerStr(writer, "FL", "0");
			if(config.isExportListing()) {
				writerStr(writer, "JE", "0");
			}else{
				writerDec(writer, "JE", sbfhj,-2);
			}
			writerStr(writer, "JSBF", "");
			writerDec(writer, "AQWMF", 0,-2);
			writerDec(writer, "GF", 0,-2);
			writer.endNode();
		}
		writer.endNode();
	}
	
	/**
	 * Hook for subclasses; by default it returns all equipment cost of the sub-project.
	 */
	protected double getExportSBF(SubProject subproject){
		return getAllSBF(subproject);
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String name = reader.getAttribute("DXGCMC");
		// Without a name, nothing is created and null is returned.
		if(name != null && !"".equals(name)){
			SubProject subproject = BidProjectHelper.bidprojectCtrl.addSubProject(name);
			// The total is taken from the JE value as read, not recomputed from the children.
			subproject.setTotal(readDecValue(reader, "JE"));
			String nodeName = "";
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				nodeName = reader.getNodeName();
				if("DWGC".equals(nodeName)){
					// The sub-project is passed as the parent object; other child nodes are
					// skipped.
					context.convertAnother(subproject, UnitProject.class);
				}
				reader.moveUp();
			}
			return subproject;
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(Class type) {
		// Only an exact SubProject class match is accepted.
		return SubProject.class.equals(type);
	}
	
}
