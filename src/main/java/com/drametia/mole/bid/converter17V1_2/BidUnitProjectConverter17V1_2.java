/*
 * Converts a unit project to and from its bid XML node with XStream. On write, it adds the ZBMBMC
 * template-name attribute, writes the project id as TZSY and emits blank section nodes through
 * BidConverterUtil17V1_2. On read, it creates the unit project through
 * BidProjectHelper.bidprojectCtrl and passes each child node to the inherited readers. Reading
 * takes one entry from the config's unit-type list per call, so unit projects must be read in the
 * same order as that list.
 */
package com.drametia.mole.bid.converter17V1_2;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.mole.bid.converter17.BidConverterUtil17;
import com.drametia.mole.bid.converter17V1_1.BidUnitProjectConverter17V1_1;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.project.costquota.CostQuotaVerManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

public class BidUnitProjectConverter17V1_2 extends BidUnitProjectConverter17V1_1{

	public BidUnitProjectConverter17V1_2(ConvertConfig config) {
		super(config);
	}

	/**
	 * Writes the inherited attributes first, then ZBMBMC from the template name; unmarshal reads
	 * this back through setZbTempName.
	 */
	@Override
	protected void writeAttr(HierarchicalStreamWriter writer,
			UnitProject unitproject) {
		super.writeAttr(writer,unitproject);
		//添加招标模板名称
		writerStr(writer,"ZBMBMC",unitproject.getZbTempName());
	}
	
	/**
	 * Replaces the inherited TZSY with the unit project's id, which is the same value
	 * YjbaSurveyConverter17V2_0 writes as TZSY for features tied to this item.
	 */
	@Override
	protected void writeTZSY(HierarchicalStreamWriter writer,
			UnitProject unitproject) {
		writerStr(writer, "TZSY", String.valueOf(unitproject.getId()));
	}
	@Override
	protected void writeEmptyCSXM(HierarchicalStreamWriter writer,
			boolean quotaPriceType) {
		BidConverterUtil17V1_2.writeBlankNode4CSXM(writer, config, quotaPriceType);
	}
	

	
	@Override
	protected void writeEmptyFBFX(HierarchicalStreamWriter writer,
			boolean quotaPriceType) {
		BidConverterUtil17V1_2.writeBlankNode4FBFX(writer, config, quotaPriceType);
	}
	
	
	/**
	 * The total and the ZJCS rows come from the CS step cost only when the listing is unit-priced.
	 * Otherwise the total is the string 0 and ZJCS gets an empty cost table.
	 */
	@Override
	protected void writeEmptyCSGC(HierarchicalStreamWriter writer,
			SpecListing specListing) {
		writer.startNode("CSFBGC");
		writerStr(writer,"FBGCMC","");
		StepCost csCost=(StepCost) specListing.getObjectByName("CS");
		if(CostItemUtil.isUnitCost(specListing)){
			writerDec(writer,"FBGCFHJ",csCost.getCostTab().getTotal(),-2);
		}
		else{
			writerStr(writer,"FBGCFHJ","0");
		}
		writerStr(writer,"TZSY","");
		writeNode(writer,"QFTJ");
		writeNode(writer,"QFBZ");
		BidConverterUtil17V1_2.writeBlankNode4DECS(writer, config,CostItemUtil.isQuotaPricingType(specListing));
		writer.startNode("ZJCS");
		if(CostItemUtil.isUnitCost(specListing)){
			writeCSCostTab(writer, csCost.getCostTab(), csTabOption, config,"ZJCSXM",-2);
		}
		else{
			writeEmptyCostTab(writer, config,"ZJCSXM");
		}
		// Closes ZJCS; the next endNode closes CSFBGC, so these two calls must stay in this order.
		writer.endNode();
		
		writer.endNode();
		
	}
	
	
	@Override
	protected void writeEmptyFBGC(HierarchicalStreamWriter writer,
			SpecListing specListing) {
		BidConverterUtil17V1_2.writeFBGC(writer, config, CostItemUtil.isQuotaPricingType(specListing));
	}
	
	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		String name=readName(reader);
		if(name==null || "".equals(name))
			return null;
		// Each call removes the head of the shared unit-type list, even when that entry is blank,
		// so the n-th unit project read gets the n-th entry. For example, entries [X, empty] give
		// X to the first unit, and the second unit falls back to 土建.
		String zylbValue="";
		List<String> unitTypes = config.getUnitTypes();
		if(!CollectionUtil.isEmpty(unitTypes))
		{
			String readUnitType=unitTypes.get(0);
			if(!StringUtil.isStringEmptyOrNull(readUnitType))
			{
				zylbValue=readUnitType;
			}
			unitTypes.remove(0);
		}
		
		//根据专业类别对照得出最新的专业类别,如果出现了不支持的专业分类,则给予构件一个合理的土建类型
		zylbValue = BidConverterUtil17.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), "G2P_ZYLB", zylbValue);
		//如果专业类找不到也给一个默认的
		if(StringUtil.isStringEmptyOrNull(zylbValue)){
			zylbValue = "土建";
		}
		
		Project project = BidProjectHelper.bidprojectCtrl.getProject();
		// An empty or null support list for the project's cost quota version also forces the
		// default.
		List<String> supportUnits = CostQuotaVerManager.getUnitProject(project.getCostQuotaName());
		//如果不支持的专业标识出现则强制设置
		if (CollectionUtil.isEmpty(supportUnits) || !supportUnits.contains(zylbValue)) {
			zylbValue = "土建";
		}
		
		// When this returns null, reading stops before any child node is consumed.
		UnitProject unitproject=BidProjectHelper.bidprojectCtrl.addUnitProject(name,zylbValue);
		if(unitproject==null)
			return unitproject;
		unitproject.setZbTempName(reader.getAttribute("ZBMBMC"));
		String nodeName;
		nodeName="";
		
		initRead(context,unitproject);
		// Set only by a DWGCF node, so an FBFX node that comes before DWGCF passes null to
		// addFBDWGCFNewItem.
		CostTab tempTab = null;
		while (reader.hasMoreChildren()) {
            reader.moveDown();
            nodeName = reader.getNodeName();
            if("FBFX".equals(nodeName)) {
                readFBFX(reader, context, unitproject);
                //如果不是单价法的单位工程，而外加了分部分项工程
                if(!CostItemUtil.isUnitCost(unitproject))
                {
                	addFBDWGCFNewItem(unitproject, tempTab);
                }
            } else if ("CSXM".equals(nodeName)) {
                readCSXM(reader, context, unitproject);
            } else if ("QTXM".equals(nodeName)) {
                readQTXM(reader, unitproject);
            } else if("YSJG".equals(nodeName)){
            	readEquipments(reader, context, unitproject);
            } else if("DWGCF".equals(nodeName)){
            	tempTab = readDWGCF(reader, context, unitproject);
            } else if("GLJHZ".equals(nodeName)){
            	readGLJHZ(reader);
            } else if("JGCL".equals(nodeName)){
            	readJGCL(reader);
            }
            // Every moveDown is paired with moveUp, including for node names not matched above,
            // which are skipped.
            reader.moveUp();
        }
		return unitproject;
	}
	

	
	/**
	 * 补充分部分项工程费的扩展点, 默认不处理
	 */
	protected void addFBDWGCFNewItem(UnitProject unitproject, CostTab tempTab)
	{
	}
	
	
	
	
	/**
	 * Returns the DWGCMC attribute; unmarshal treats null or empty as no unit project.
	 */
	protected String readName(HierarchicalStreamReader reader)
	{
		return reader.getAttribute("DWGCMC");
	}

	/**
	 * Uses the summed quantity for the id; YjbaUnitProjectConverter17V2_0 adds the GJ quantity on
	 * top.
	 */
	@Override
	protected double getMateQty(Material mate, long id)
	{
		return mate.getSumQty(id);
	}
	
	/**
	 * Rounds summed quantity times aTMarketPrice to two decimals, so 3.5 × 12.345 = 43.2075 gives
	 * 43.21; getMateSQHJ does the same with bTMarketPrice.
	 */
	@Override
	protected double getMateSHHJ(Material mate, long uid)
	{
		return FuncMath.roundFloatTo(mate.getSumQty(uid) * mate.getaTMarketPrice(), 2);
	}
	
	@Override
	protected double getMateSQHJ(Material mate, long uid)
	{
		return FuncMath.roundFloatTo(mate.getSumQty(uid) * mate.getbTMarketPrice(), 2);
	}

}
