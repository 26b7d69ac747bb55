/*
 * Reads and writes the fee condition data of a specialty listing in bid XML. On import,
 * readQFTJNode builds a condition set with readCondSet, pushes its values onto the unit project
 * and its owners with assignCond and removeAboveUnNeedCs, and passes the rest to FeeRateService;
 * the config's haveSetPrjCondSet flag picks the order of those two steps. On export,
 * writeQFTJAndQFBZ writes a QFTJ node of conditions, then a QFBZ node of fee standard items taken
 * from a named rule option.
 */
package com.drametia.mole.bid.xml.base;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.mole.bid.converter17.Guid17ExportManager;
import com.drametia.mole.bid.converter17.IGuidExportMapping;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XMLCaptionConverter extends XMLBaseConverter{

	/**
	 * Looked up once per instance from the config's GUID rule options.
	 */
	protected Option impOpt;
	
	public XMLCaptionConverter(ConvertConfig config) {
		super(config);
		impOpt = BidProjectHelper.getGuidRuleOptions(config)
				.getOptionByName("G2P_UnitProjectCSCostTab");
	}

	public boolean canConvert(Class type) {
		return Caption.class.equals(type);
	}

	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		return null;
	}


	/**
	 * Copies into a clone of the unit's set each value found in cs under the same name, skipping
	 * missing names and null values; returns null if cloning fails.
	 */
	protected CondSet genCondSet(UnitProject unit,CondSet cs){
		CondSet condSet = unit.getCondSet();
		CondSet newCs;
		try {
			newCs = condSet.clone();
			for (Cond cond : newCs.getCondList()) {
				Cond valueCond = cs.getCond(cond.getName());
				if(valueCond == null)
					continue;
				String value =valueCond.getValue();
				if(value != null)
					cond.setValue( value);
			}
			return newCs;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * 删除向上所有不是该单项工程拥有的条件变量
	 */
	protected void removeAboveUnNeedCs(CostItem parentItem,CondSet readAllCs){
		// Starts at the owner of parentItem, so the item's own conditions stay in readAllCs;
		// owners sharing one CondSet object in a row are checked once. Example: the project above
		// holds A and readAllCs has A and B, so only B remains.
		CostItem ci = (CostItem) parentItem.getOwner();
		CondSet cs = null;
		Cond cond;
		while(ci != null){
			if(ci.getCondSet() != cs){
				cs = ci.getCondSet();
				if(cs == null  || CollectionUtil.isEmpty(cs.getCondList())){//当前层的cs为null 或无条件 设为parent
					ci = (CostItem) ci.getOwner();
					continue;
				}
				for (Cond cd: cs.getCondList()) {
					cond = readAllCs.getCond(cd.getName());
					if(cond == null )//父层设置的条件不在当前记录中
						continue;
					readAllCs.getCondList().remove(cond);
				}
			}
			ci = (CostItem) ci.getOwner();
		}
	}
	
	/**
	 * True at the first same-named pair with different values, two nulls counting as equal; names
	 * absent from allCondSet are ignored. Example: unit X = 1 and read X = null gives true.
	 */
	protected boolean isDifferentUnitCs(UnitProject unit,CondSet allCondSet){
		CondSet unitCs = unit.getCondSet();
		for (Cond cd : unitCs.getCondList()) {
			Cond cond = allCondSet.getCond(cd.getName());
			if(cond == null)
				continue;
			String uValue = cd.getValue();
			if(uValue  == null){
				if(cond.getValue()!=null)
					return true;
				else
					continue;
			}
			if(!uValue.equals(cond.getValue())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Walks from costItem itself upward. Each matched entry is removed from the clone, so only the
	 * lowest level holding a name takes its value and higher levels keep theirs; an entry with a
	 * null value is removed but assigns nothing.
	 */
	protected void assignCond(CostItem costItem,CondSet allCondSet){
		// 克隆一个allCondSet条件取值
		CondSet cloneAllSet = null;
		try {
			cloneAllSet = allCondSet.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		CostItem ci = costItem;
		CondSet cs = null;
		Cond cond;
		while(ci != null){
			if(ci.getCondSet() != cs){
				cs = ci.getCondSet();
				if(cs == null  || CollectionUtil.isEmpty(cs.getCondList())){//当前层的cs为null 或无条件 设为上层
					ci = (CostItem) ci.getOwner();
					continue;
				}
				for (Cond cd: cs.getCondList()) {
					cond = cloneAllSet.getCond(cd.getName());
					if(cond == null )//父层设置的条件不在当前记录中
						continue;
					String value = cond.getValue();
					cloneAllSet.getCondList().remove(cond);
					if(value == null )//父层设置的条件无值
						continue;
					cd.setValue(value);//继承父层设置的条件值
				}
			}
			ci = (CostItem) ci.getOwner();
		}
	}
	
	/**
	 * Null when the node has no children. Starts from the listing's collected conditions; each
	 * child's MC and NR are mapped with transToV3 and normalised by getQFTJValue. A repeated name
	 * keeps the first entry unless a later one is non-empty; names outside the collected set are
	 * dropped, and null read values leave existing ones.
	 */
	protected CondSet readCondSet(HierarchicalStreamReader reader,SpecListing specListing){
		CondSet cs;
		if(!reader.hasMoreChildren())
			return null;
		cs = new CondSet(null, null);
		specListing.getAllCondSet(cs);
		Project prj = (Project) specListing.getRoot();
		CostQuota costQuota = prj.getCostQuota();
		Map<String,String> qftjMap = new HashMap<String, String>();
		String qftjName;
		String qftjValue;
		while(reader.hasMoreChildren()){
			reader.moveDown();
			qftjName = getGuidMapping().transToV3(reader.getAttribute("MC"));
			qftjValue = getGuidMapping().transToV3(reader.getAttribute("NR"));
			qftjValue = getQFTJValue(cs,qftjName,qftjValue,costQuota);
			if(qftjMap.containsKey(qftjName)){
				if(!StringUtil.isStringEmptyOrNull(qftjValue)){
					qftjMap.put(qftjName, qftjValue);
				}
			}else{
				qftjMap.put(qftjName, qftjValue);
			}
			reader.moveUp();
		}
		for (Cond cond : cs.getCondList()) {
			String name = cond.getName();
			String qftjValue1 = qftjMap.get(name);
			if(qftjValue1==null)
				continue;
			cond.setValue(qftjValue1);
		}
		return cs;
	}
	
	protected IGuidExportMapping getGuidMapping(){
		return Guid17ExportManager.getGuidExportMapping(config);
	}
	
	/**
	 * Null or empty input is returned as is. Otherwise the value lists alternatives split on '|',
	 * and the result is the first option item, in option order, named among them, else null.
	 * Example: 'B|A' against options A, B gives A.
	 */
	private String getQFTJValue(CondSet tdCs,String qftjName,String qftjValue,CostQuota costQuota){
		if(StringUtil.isStringEmptyOrNull(qftjValue))
			return qftjValue;
		String[] splitValues = qftjValue.split("\\|");
		Set<String>qftjValueList = CollectionUtil.createSet(splitValues);
		qftjValue = splitValues[0];
		Option option = costQuota.getCondOption(qftjName, tdCs);
		if(option == null || CollectionUtil.isEmpty(option.getOptionItemList() ))
			return null;
		for (OptionItem opi : option.getOptionItemList()) {
			if(qftjValueList.contains(opi.getName())){
				qftjValue = opi.getName();
				return qftjValue;
			}
		}
		// 没有匹配的选项
		return null;
	}
	
	/**
	 * Changes fee settings using the holder's own template and scheme name before applying rates.
	 */
	protected <E extends CostItem & IFeeHolder> void applyCondSet(E feeHolder,CondSet readAllCs){
		FeeRateService.changeFeeSetting(feeHolder,
				readAllCs, null,((IFeeHolder)feeHolder).getCostTabTemplate(),
				false,((IFeeHolder)feeHolder).getCostTabSchemeName());
		FeeRateService.applyRates(feeHolder, false);
	}
	
	/**
	 * Writes QFBZ even when the option QFBZ_ plus dwgclb is missing or empty. When dwgczlb is 无,
	 * every MC comes from dwgclb plus 无 rather than the item code.
	 */
	protected void writeQFBZ(HierarchicalStreamWriter writer,String dwgclb,String dwgczlb){
		IGuidExportMapping guidMapping = getGuidMapping();
		Option opt;
		writer.startNode("QFBZ");
		opt = BidProjectHelper.getGuidRuleOptions(config).getOptionByName(
				new StringBuilder("QFBZ").append("_").append(dwgclb).toString());
		if(opt!=null){
			List<OptionItem> optItems = opt.getOptionItemList();
			if(!CollectionUtil.isEmpty(optItems)){
				for (OptionItem optItem : optItems) {
					String code = optItem.getCode();
					if(code==null)
						continue;
					writer.startNode("QFBZXM");
					String trancName = code;
					if("无".equals(dwgczlb))
						trancName = dwgclb+"无";
					writerStr(writer, "MC",guidMapping.transToSZ(trancName));
					writerStr(writer, "FL", optItem.getName());
					// 利润, 规费 and 税金 are always marked; others only when the code starts with
					// dwgczlb, or with dwgclb when dwgczlb is 无, and never when dwgczlb is empty.
					// Example: dwgclb K, dwgczlb 无, code K2 gives true.
					if("利润".equals(code)||"规费".equals(code)||"税金".equals(code))
						writerStr(writer, "XZ", "true");
					else{
						if(StringUtil.isStringEmptyOrNull(dwgczlb))
							writerStr(writer, "XZ","false");
						else{
							String prefix = "无".equals(dwgczlb) ? dwgclb : dwgczlb;
							if(code.startsWith(prefix))
								writerStr(writer, "XZ","true");
							else
								writerStr(writer, "XZ","false");
						}
					}
					writer.endNode();
				}
			}
		}
		writer.endNode();
	}

	
	/**
	 * Category and subcategory come from the conditions named 单位工程类别 and 单位工程子类别.
	 */
	protected void writeQFTJAndQFBZ(HierarchicalStreamWriter writer,MarshallingContext context,SpecListing speclisting){
		writeQFTJ(writer, context, speclisting);
		CondSet aCs = new CondSet("","");
		speclisting.getAllCondSet(aCs);
		String dwgclb = aCs.getCondValue("单位工程类别");
		String gclb = aCs.getCondValue("单位工程子类别");
		writeQFBZ(writer,dwgclb,gclb);
	}

	/**
	 * Each exported condition becomes a QFTJXM child; no conditions gives an empty QFTJ node.
	 */
	protected void writeQFTJ(HierarchicalStreamWriter writer,MarshallingContext context,SpecListing speclisting) {
		writer.startNode("QFTJ");
		CondSet condset = getGuidMapping().getCondSet4Export(speclisting);
		List<Cond> condlist = condset.getCondList();
		if(!CollectionUtil.isEmpty(condlist)){
			for (Cond cond : condlist) {
				writeObj(context, writer, "QFTJXM", cond);
			}
		}
		writer.endNode();
	}
	
	
	protected void readCostTabCtrlPrice(CostTab csCostTab,
			HierarchicalStreamReader reader) {
		
	}
	
	protected GrpListing readGrpListing(HierarchicalStreamReader reader,SpecListing specListing,UnmarshallingContext context,
			Caption caption, Listing listing) {
		return null;
	}

	
	protected StepCost readStepCost(HierarchicalStreamReader reader,UnmarshallingContext context,Caption caption,Listing listing){
		return null;
	}
	
	protected void readQFTJNode(HierarchicalStreamReader reader, SpecListing speclisting) {
		UnitProject unitPrj = (UnitProject) speclisting.getOwner();
		CondSet readAllCs = readCondSet(reader,speclisting);
		if(readAllCs==null)
			return;
		// On the first call assignCond runs before ancestor names are removed, so levels above the
		// unit take read values too; later calls remove those names first, so values already set
		// above are kept.
		if(!config.isHaveSetPrjCondSet()){
			assignCond(unitPrj, readAllCs);
			removeAboveUnNeedCs(unitPrj, readAllCs);
		}else{
			removeAboveUnNeedCs(unitPrj, readAllCs);
			assignCond(unitPrj, readAllCs);
		}
		// Set after either branch, so all later calls take the second order.
		config.setHaveSetPrjCondSet(true);
		applyCondSet(unitPrj,readAllCs);
	}
}
