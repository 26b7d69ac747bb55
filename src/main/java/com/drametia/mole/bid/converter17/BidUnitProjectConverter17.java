/*
 * Maps a UnitProject to an XStream node tree and back. marshal first computes the unit's rounded
 * total. It then writes, in a fixed order, the unit attributes, the DWGCF fee summary, the FBFX
 * and CSXM sections, the QTXM section built from cost tables fetched by getTabByCode, and the
 * YZGJ, JGCL, ZYCLSB and GLJHZ material lists. While writing it overrides the global
 * REPORT_FEE_CODE_AUTO flag and, around some sections, the config's export-listing flag, and
 * restores both afterwards. unmarshal adds a unit project through the shared BidProjectHelper
 * controller and passes each child node to a read method that fills cost tables, materials or
 * equipment.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ExpressionFormat;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.ContractorCostTabSum;
import com.drametia.atom.cost.business.project.CostTabSum;
import com.drametia.atom.cost.business.project.DayWorkCostTabSum;
import com.drametia.atom.cost.business.project.FBJCostTabSum;
import com.drametia.atom.cost.business.project.GFCostTabSum;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.InterimCostTabSum;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.StepCostTabSum;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.ZYGCZGCostTabSum;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.mole.bid.converter.BidAbstractConverter;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.project.costquota.CostQuotaVerManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * XStream uses this converter only when canConvert matches UnitProject exactly. Protected hooks
 * such as writeQTSLItem, writeZYCLSBAttr, writeTZSY, getMateQty and getNewItemPreCode let
 * subclasses change parts of the output without rewriting marshal.
 */
public class BidUnitProjectConverter17 extends BidAbstractConverter implements Converter {
	protected static final String ZYGCZGJ_NAME = "专业工程暂估价";
    protected static final String ZLJE_NAME = "暂列金额";
    /**
     * Shared with the caller and changed during marshal: export-listing is switched off around the
     * ZLJE and ZYGCZGJ sections and then restored, so the nested writers see false during those
     * sections.
     */
    protected ConvertConfig config;
    /**
     * Set only when the unit's root is a Project; marshal reads the "Total" precision from it.
     */
    private IProjectParam projectParam;
    /**
     * Each option is looked up once in the constructor by rule name from the guide-rule options,
     * and is then passed to getFeeName when rows of the matching table are named.
     */
    protected Option csTabOption;
    protected Option qtTabOption;
    protected Option gfTabOption;
    protected Option zjhzTabOption;
    protected Option zljTabOption;
    protected Option zcbfwfTabOption;
	/**
	 * Looked up under a G2P rule name for the read direction; none of the write methods use it.
	 */
	protected Option readZLJOption; //读取时使用
	
	/**
	 * Ordered map from QTXM child node name to fee code, filled by initZLJEAttrsMap; marshal
	 * writes one node per entry, in this order.
	 */
	private Map<String,String> mapZLJEAttrs;

	public BidUnitProjectConverter17(ConvertConfig config) {
        this.config = config;
        csTabOption = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("P2G_UnitProjectCSCostTab");
        qtTabOption = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("P2G_UnitProjectQTCostTab");
        zljTabOption = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("P2G_UnitProjectZLJECostTab");
        gfTabOption = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("P2G_UnitProjecGFCostTab");
        zjhzTabOption = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("P2G_UnitProjectZJHZCostTab");
        zcbfwfTabOption = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("P2G_UnitProjectZCBFWFECostTab");
		readZLJOption = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("G2P_UnitProjectZLJECostTab");
		mapZLJEAttrs = initZLJEAttrsMap();
	}
	/**
	 * A LinkedHashMap keeps insertion order, so the six nodes appear in the XML in the order they
	 * are put here. Keys are node names and values are fee codes; three entries differ, e.g.
	 * "SDDEGQZJF" maps to "SDGCF".
	 */
	private Map<String,String> initZLJEAttrsMap(){
		Map<String,String> map = new LinkedHashMap<String,String>();
		
		map.put("YZGCZJF", "YZGCZJF");
		map.put("SDDEGQZJF","SDGCF");
		map.put("YCJKXTZLF","YCJKF");
		map.put("FBRJCF","FBRJCF");
		map.put("GCZYCBPWF", "ZYCBPWF");
		map.put("ZTSNF", "ZTSNF");
		return map;
	}

	@Override
	protected  String[] getProperties() {
		return null;
	}
    
	/**
	 * Rounded bid total computed at the start of marshal. writeDWGCZJInfo reads it through
	 * writeAttr, so it must be set before writeAttr runs.
	 */
	protected double totalWithoutSBF = 0;
	/**
	 * Precision passed to writerDec for unit totals. It starts at -2 and is replaced by the
	 * project's "Total" precision when the root is a Project.
	 */
	protected int totalDec = -2;
    /**
     * Running counter for contractor fee codes while reading. readZCBF resets it to 0, and
     * readZCBFLB and readZCBFXX each increment it, so codes run ZCBFWF1, ZCBFWF2 and so on across
     * parent and child rows in file order.
     */
    private int zcbfxxCount;

	private String ZBZY_TAG="ZBZY";
    /**
     * Writes the unit's children in a fixed order. REPORT_FEE_CODE_AUTO is forced to true for the
     * whole write, and its earlier value is saved first and put back at the end.
     */
    @Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
    	// Reset per unit so the measure-cost table counts as not yet written; writeCScaptions
    	// resets it again before converting captions.
    	context.put("CS_COSTTAB_EXPORTED", false);
		UnitProject unitproject = (UnitProject) source;
		int dec = -2;
		IBaseItem root = unitproject.getRoot();
		if (root instanceof Project) {
			projectParam = ((Project) root).getProjectParam();
			totalDec = projectParam.getPrecision(unitproject, "Total");
		}

    	// Rounding must happen before writeAttr, because outside listing and FBJ modes the JE
    	// attribute written there is this value.
    	totalWithoutSBF = FuncMath.roundFloatTo(CostItemUtil.getBidCostItemTotal(unitproject), totalDec);
		writeAttr(writer, unitproject);
		boolean autoCode = GlobalParams.getParams().getBoolParam(
				"REPORT_FEE_CODE_AUTO", false);
		GlobalParams.getParams().setBoolParam(
				"REPORT_FEE_CODE_AUTO", true);
		// The fee summary is written before the sections it summarises. It uses the fixed dec of
		// -2 rather than totalDec.
		writeUnitProjectCostItemValue(writer, "DWGCF", unitproject, context,
				dec);
		List<BaseItem> items = unitproject.getChildren();
		// With no spec listings there is nothing to walk, so blank FBFX and CSXM nodes are
		// written. Their shape depends on whether the root project uses quota pricing, which is
		// taken as false when the root is not a Project.
		if (!CollectionUtil.isEmpty(items)) {
			writeFBFXs(writer, context, items);
			writeCSXMs(writer, context, items);
		} else {
			boolean quotaPriceType = false;
			if (root instanceof Project) {
				quotaPriceType = ((Project) root).isQuotaPricingType();
			}
			writeEmptyFBFX(writer, quotaPriceType);
			writeEmptyCSXM(writer, quotaPriceType);
		}

		writer.startNode("QTXM");
		//写其他项目费
		writeQTCostItemValue(writer, qtTabOption, "QTXMFHZ", "QTXMFZC", "QT",unitproject, dec);
		writeQTSLItem(writer, qtTabOption, unitproject, dec);
		//写暂列金额
		boolean isExportListing = config.isExportListing();
		config.setExportListing(false);
		writeQTCostItemValue(writer, zljTabOption, "ZLJE", "ZLJEZC","ZLJE", unitproject, dec);
		//写专业工程暂估价
    	writeZYGCZGJ(writer, qtTabOption, unitproject, dec);
		
		config.setExportListing(isExportListing);
		//写总承包服务费
		writeZCBNode(writer, zcbfwfTabOption, unitproject, dec);
		//按费用代号写各项费用
		for(String expNodeName :mapZLJEAttrs.keySet()) {
			String feeName =getFeeName(config,zljTabOption,"",mapZLJEAttrs.get(expNodeName));
			writeCostTabItemByCode(writer,unitproject,zljTabOption,feeName,expNodeName,mapZLJEAttrs.get(expNodeName),dec);
	    }
		writer.endNode();

		//装配式建筑--预制构件
		if (unitproject.getUnitProjectType().equals("装配式建筑")){
			List<Material> gjMates = hasYZGJItems(unitproject);
			if (gjMates!=null) writeYZGJ(writer, "YZGJ", unitproject, context, gjMates, dec);
		}
		
		writeJGCL(writer, "JGCL", unitproject);
		writeZYCLSB(writer, "ZYCLSB", unitproject);
		// For the invite-bid list type, GLJHZ is written as a blank node instead of with the RG,
		// CL, JX, SB and YZGJGLJ lists.
		if (config.getBidListingType() == ConvertConfig.BidListType.INVITEBIDLIST_TYPE){
			BidConverterUtil17.writeBlankNode4GLJHZ(writer);
		}
		else
			writeGLJHZ(writer, "GLJHZ", unitproject);
        GlobalParams.getParams().setBoolParam(
                "REPORT_FEE_CODE_AUTO", autoCode);
	}

	//默认不导出，子类可重写
	protected void writeQTSLItem(HierarchicalStreamWriter writer, Option option,
			UnitProject unitproject, int dec) {
	}
	/**
	 * Writes the 1-based position and the name, then either zero JE and AQWMF in listing mode or
	 * the computed amounts, followed by ZYLB, JGXXSY and TZSY.
	 */
	protected void writeAttr(HierarchicalStreamWriter writer,UnitProject unitproject)
	{
		writeXH(writer,unitproject);
		writerStr(writer, "DWGCMC", unitproject.getName());

		if (config.isExportListing()) {
			writerStr(writer, "JE", "0");
			writerStr(writer, "AQWMF","0");
		}
        else {
			writeDWGCZJInfo(writer, unitproject);
		}
		writerStr(writer, "ZYLB", getDWGCLB(unitproject));
		writerStr(writer, "JGXXSY", getIndexStrOfMonCode(unitproject));
		writeTZSY(writer, unitproject);
	}

    /**
     * Maps the unit's "单位工程类别" condition through the P2G_ZYLB option. An "安装" unit whose
     * sub-category is "室外总体工程" is mapped as "土建" instead. Returns an empty string when the unit
     * has no condition set.
     */
    private String getDWGCLB(UnitProject unitproject) {
        if (unitproject.getCondSet()!= null) {
			//单位工程类别为安装、子类别为室外总体工程时，按土建导出
			String dwgclb = unitproject.getCondSet().getCondValue("单位工程类别");
			String gclb =  unitproject.getCondSet().getCondValue("单位工程子类别");
			if (StringUtil.sameStr("安装",dwgclb )&&
					StringUtil.sameStr("室外总体工程",gclb)) {
				dwgclb = "土建";
			}

            return BidConverterUtil17.getOptionValue(
                BidProjectHelper.getGuidRuleOptions(config),
                "P2G_ZYLB", dwgclb);
        }
        return "";
    }

	/**
	 * Writes the ZYZGJ node from the ZYGCZGJ table with export-listing forced off, so amounts
	 * appear even in listing mode; the flag is restored afterwards.
	 */
	protected void writeZYGCZGJ(HierarchicalStreamWriter writer, Option option, UnitProject unitproject, int dec) {
		boolean isExportListing = config.isExportListing();
		config.setExportListing(false);
		writeQTCostItemValue(writer, option, "ZYZGJ", "ZYZGJZC","ZYGCZGJ", unitproject, dec);
		config.setExportListing(isExportListing);
	}

	/**
	 * Scans the whole project material list for materials of RCJ type "G" with a non-zero quantity
	 * in this unit. Returns null rather than an empty list, which is what lets marshal skip the
	 * YZGJ node.
	 */
	private List<Material> hasYZGJItems(UnitProject unitproject){
		Project project = (Project) unitproject.getRoot();
		long uid = unitproject.getId();
		List<Material> gjMaterials = new ArrayList<Material>();
		List<BaseItem> matelist = project.getMaterialList().getChildren();
		if (matelist != null && !matelist.isEmpty()) {

			for (BaseItem bitem : matelist) {
				Material mate = (Material) bitem;

				if(NumberUtil.doubleIsZero(getMateQty(mate, uid))){
					continue;
				}

				//预制构件
				if("G".equals(mate.getRCJType()))
					gjMaterials.add(mate);//gjMates有内容表示有需要导出的预制构件材料
			}
		}
		if (!gjMaterials.isEmpty()) return gjMaterials;
		return null;
	}

	/**
	 * Writes one YZGJZZXM per material, with quantity and total scoped to this unit id. Its cost
	 * breakdown is summed from its component quotas, and each quota becomes a DEZM node converted
	 * through the context.
	 */
	private void writeYZGJ(HierarchicalStreamWriter writer, String nodeName,
			UnitProject unitproject, MarshallingContext context,List<Material> gjMaterials, int dec) {
		writer.startNode(nodeName);
		long uid = unitproject.getId();
		if (!CollectionUtil.isEmpty(gjMaterials)) {
			for (Material gjMate : gjMaterials) {
				writer.startNode("YZGJZZXM");
				writerStr(writer, "XMBM", gjMate.getDispCode());
				writerStr(writer, "XMMC", gjMate.getName());
				writerStr(writer, "JLDW", gjMate.getCalcUnit());
				writerDec(writer, "GCSL",getMateQty(gjMate, uid), -3);
				writerDecStr(writer, "ZHDJ",
						BidConverterUtil17.getMaterialValue(gjMate, "SHDJ")); 
				writerDecStr(writer, "HJ",
						StringUtil.formatDecimalByDef(gjMate.getTotalPrice(uid)));
				writerStr(writer, "GZNR", "");
				writerStr(writer, "XMTZ", "");
				writerStr(writer, "JSGZ", "");
				
				//按构件下的定额汇总各项费用
				ValueSet resultSet = getResultSet4GJMaterial(gjMate, 1);
				if (resultSet!= null) {
					writerDec(writer, "RGF", ValueSetUtil.getValue("YZCRGF", resultSet), dec);
					writerDec(writer, "CLF",ValueSetUtil.getValue("YZCCLF", resultSet), dec);
					writerDec(writer, "SBF", ValueSetUtil.getValue("SBF", resultSet), dec);
					writerDec(writer, "JXF", ValueSetUtil.getValue("YZCJXF", resultSet), dec);
					writerDec(writer, "ZHF", ValueSetUtil.getValue("YZCZHF", resultSet), dec);
				}
				else {
					writerStr(writer, "RGF", "0");
					writerStr(writer, "CLF", "0");
					writerStr(writer, "SBF", "0");
					writerStr(writer, "JXF", "0");
					writerStr(writer, "ZHF", "0");
				}
				writerStr(writer, "ZJFS", "单价");
				List<BaseItem> items = gjMate.getQuotaChildren();
				if (items != null && !items.isEmpty()) {
					for (BaseItem item : items) {
						ComponentQuota componentQuota = (ComponentQuota) item;
						writeObj(context, writer, "DEZM", componentQuota);

					}
				}
				writer.endNode();
			}
		}
		writer.endNode();
	}

	/**
	 * Adds each component quota's result value set into a new set, scaled by qty through addTo.
	 * Returns null when the material has no quota children, so callers must handle null.
	 */
	private ValueSet getResultSet4GJMaterial(Material gjMate, double qty) {
		ValueSet resultSet = new ValueSet();
		if(gjMate.getQuotaChildren() == null)
			return null;
		List<BaseItem> quotas = gjMate.getQuotaChildren();
		if (CollectionUtil.isEmpty(quotas)) return null;
		
		for (BaseItem quota : quotas) {
			ComponentQuota compQuota = (ComponentQuota)quota;
			ValueSet valueSet = compQuota.getResultValueSet();			
			valueSet.addTo(qty, resultSet);
		}
		return resultSet;
	}
	/**
	 * Returns the index of the first CostTabSum whose code equals code, or -1 for a null or empty
	 * list or no match. Rows of other types are skipped but still count toward the index.
	 */
	protected int getQTSpecCostItemIndex(List<BaseItem> items,String code){
		if (CollectionUtil.isEmpty(items)) return -1;
		for(int i=0;i<items.size();i++){
			BaseItem baseItem = items.get(i);
			if(baseItem instanceof CostTabSum){
				CostTabSum ctSum = (CostTabSum)baseItem;

				if(StringUtil.sameStr(ctSum.getCode(),code)){
					return i;
				}
			}
		}
		return -1;
	}
	/**
	 * Looks the fee code up in the ZLJE table first, then in the QT table. Values are written only
	 * for a row found in QT; in every other case an empty row with zero JSJC, FL and JE is written
	 * under expNodeName.
	 */
	protected void writeCostTabItemByCode(HierarchicalStreamWriter writer,UnitProject unitProject,Option option , String expFeeName,String expNodeName,String feeCode,int dec){
		List<BaseItem> items = getTabByCode(unitProject,"ZLJE");
		int findIndex = getQTSpecCostItemIndex(items,feeCode);
		if(findIndex<0){
			items = getTabByCode(unitProject,"QT");
			findIndex = getQTSpecCostItemIndex(items,feeCode);
			if(findIndex<0){
				writeZLJECostItemNull(writer,expNodeName,expFeeName);
			}
			else{
				CostTabSum costitem = (CostTabSum) items.get(findIndex);
				String code = costitem.getCode();
				String feeName =getFeeName(config,option,costitem.getName(),code);
				writeZLJECostItemValue(writer,feeName,expNodeName,costitem,dec);
			}
		}
		else{
			writeZLJECostItemNull(writer,expNodeName,expFeeName);
		}
	}
	/**
	 * Writes JGCL with the grand total first and then one JGCLXX per qualifying material. A
	 * material qualifies when it is flagged JG, is not of type "SB" and has a non-zero JG
	 * quantity; when "bcpSumByContent" is on, type "CB" is also excluded.
	 */
	private void writeJGCL(HierarchicalStreamWriter writer, String nodeName, UnitProject unitproject) {
		writer.startNode(nodeName);
		Project project = (Project) unitproject.getRoot();
		String costQuotaName = project.getCostQuotaName();
		boolean bcpJG = project.getProjectParam().getBoolParam("bcpSumByContent", false);

		long uid = unitproject.getId();
		double countSHHJ = 0;
		 
		List<Material> jgMaterials = new ArrayList<Material>();
		List<BaseItem> matelist = project.getMaterialList().getChildren();
		ProjectParam prjParam =project.getProjectParam();
		if (matelist != null && !matelist.isEmpty()) {
			 
			for (BaseItem bitem : matelist) {
				Material mate = (Material) bitem;

				if(NumberUtil.doubleIsZero(getMateQty(mate, uid)))
					continue;
				if (mate.isJg() && !mate.getRCJType().equals("SB")) {
					if(bcpJG&&"CB".equals(mate.getRCJType()))
						continue;
					
					// The JG quantity depends on the bcpSumByContent flag and the unit id. A zero
					// result drops the material, so the total and the detail list cover the same
					// materials.
					double qty = CalcUtil.getJGMateQty(mate,prjParam,bcpJG,uid);
					if (!NumberUtil.doubleIsZero(qty)){
						jgMaterials.add(mate);
						// The total is accumulated from unrounded products and written once at
						// precision -2; e.g. quantities 2 and 3 at prices 10.5 and 4 give 33.
						countSHHJ += BidConverterUtil17.getDoubleMultiplyWith2Number(qty, mate.getaTMarketPrice());
					}
				}
				
			}
		}
		writerDec(writer, "JGCLFHJ", countSHHJ, -2);
		if (jgMaterials != null) {
			for (Material mate : jgMaterials) {
				writer.startNode("JGCLXX");
				// XH is the 1-based position in the filtered list, so the numbering has no gaps
				// even when materials were skipped.
				writerStr(writer, "XH",
						String.valueOf(jgMaterials.indexOf(mate) + 1));
				writerStr(writer, "BH",
						BidConverterUtil17.getMaterialValue(mate, "BH"));
				writerStr(writer, "JGBM", getMateSourceCode(mate,costQuotaName));
				writerStr(writer, "MC",
						BidConverterUtil17.getMaterialValue(mate, "MC"));
				writerStr(writer, "GG",
						BidConverterUtil17.getMaterialValue(mate, "GG"));
				writerStr(writer, "DW",
						BidConverterUtil17.getMaterialValue(mate, "DW"));
				// The quantity is recomputed with the same arguments as in the filter loop, so SL
				// matches what was summed into JGCLFHJ.
				double sl = CalcUtil.getJGMateQty(mate,prjParam,bcpJG,uid);
				writerDec(writer, "SL",sl, -3);
				writerDecStr(writer, "SQDJ",
					BidConverterUtil17.getMaterialValue(mate, "SQDJ"));
				writerDecStr(writer, "ZZSL",
					BidConverterUtil17.getMaterialValue(mate, "ZZSL"));
				writerDecStr(writer, "SHDJ",
					BidConverterUtil17.getMaterialValue(mate, "SHDJ"));
				writerDec(writer, "SQHJ",
					BidConverterUtil17.getDoubleMultiplyWith2Number(sl, mate.getbTMarketPrice()),-2);
				writerDec(writer, "SHHJ",
					BidConverterUtil17.getDoubleMultiplyWith2Number(sl, mate.getaTMarketPrice()),-2);
				writerStr(writer, "ZLDJ",
					BidConverterUtil17.getMaterialValue(mate, "ZLDJ"));
				writerStr(writer, "GYSJ",
					BidConverterUtil17.getMaterialValue(mate, "GYSJ"));
				writerStr(writer, "SDDD",
					BidConverterUtil17.getMaterialValue(mate, "SDDD"));
				writerStr(writer, "BZ", mate.getRemark());
				writer.endNode();
			}
		}
		writer.endNode();
	}
	
	/**
	 * Hook for the JGBM price-source code, derived from the material and the cost quota name;
	 * subclasses can override it.
	 */
	protected String getMateSourceCode(Material mate, String costQuotaName) {
		return MateSourceUtil.getPriceCode(mate, costQuotaName);		
	}
	
	//工料机汇总
	protected void writeGLJHZ(HierarchicalStreamWriter writer, String nodeName, UnitProject unitproject) {
		writer.startNode(nodeName);
		Project project = (Project) unitproject.getRoot();
		String costQuotaName = project.getCostQuotaName();
		List<Material> rgMatelist = new ArrayList<Material>();
		List<Material> clMateList = new ArrayList<Material>();
		List<Material> jxMateList = new ArrayList<Material>();
		List<Equipment> sblist = new ArrayList<Equipment>();
		
		//1.材料分类
		List<Material> gjMateList = new ArrayList<Material>();
		List<BaseItem> matelist = project.getMaterialList().getChildren();
		long uid = unitproject.getId();
		if (matelist != null && !matelist.isEmpty()) {

			for (BaseItem bitem : matelist) {
				Material mate = (Material) bitem;

				//不导出零数量的材料
				if(NumberUtil.doubleIsZero(getMateQty(mate, uid)))
					continue;
				//按材料费用代号确定材料
				if (isCLMate(mate)) {
					clMateList.add(mate);
				}
				//按人材机类型确定
				if ("R".equals(mate.getRCJType())) {
					rgMatelist.add(mate);
				}
				if ("J".equals(mate.getRCJType())) {
					jxMateList.add(mate);
				}
				if ("G".equals(mate.getRCJType())) {  //预制构件
					gjMateList.add(mate);
				}
			}
		}
		//2.设备分类，仅导出MateEquipment
		EquipmentList equipmentList = project.getEquipmentList();
		// Only MateEquipment entries are kept, because writeSBNode casts each element to
		// MateEquipment.
		List<Equipment> equipments = equipmentList.getEquipsByQuotaOrders(unitproject);
		if (!CollectionUtil.isEmpty(equipments)){
			for (Equipment equip: equipments){
				 if (!(equip instanceof MateEquipment)) continue;
				 sblist.add(equip);
			}
		}


		writeRGNode(writer, costQuotaName, rgMatelist, uid);
		writeCLNode(writer, costQuotaName, clMateList, uid);
		writeJXNode(writer, costQuotaName, jxMateList, uid);
		writeSBNode(writer, costQuotaName, uid, sblist);
		writeYZGJGLJNode(writer, costQuotaName, gjMateList, uid);//预制构件
		writer.endNode();
	}

	/**
	 * RG, CL, JX and SB nodes are always written, even when empty, but YZGJGLJ is written only
	 * when the list holds at least one material.
	 */
	public void writeYZGJGLJNode(HierarchicalStreamWriter writer,
			String costQuotaName, List<Material> gjMateList, long uid) {
		if (!gjMateList.isEmpty()) {//内容存在时才导出	
			writer.startNode("YZGJGLJ");
			//材料
			for (Material mate : gjMateList) {
				writeMaterialNode(writer, "YZGJGLJXX", mate, uid, costQuotaName,false);
			}
			writer.endNode();
		}
	}

	 /**
	  * Callers must pass only MateEquipment items; any other Equipment would fail the cast.
	  */
	 public void writeSBNode(HierarchicalStreamWriter writer,
			String costQuotaName, long uid, List<Equipment> equipments) {
		writer.startNode("SB");
		//设备
		if (!equipments.isEmpty()){
			for (Equipment mateEquip : equipments) {
				writeEquipmentNode(writer, "SBXX", (MateEquipment)mateEquip, uid,costQuotaName,false);
			}
		}

		writer.endNode();
	}

	public void writeJXNode(HierarchicalStreamWriter writer,
			String costQuotaName, List<Material> jxMateList, long uid) {
		
		writer.startNode("JX");
		//机械
		if (!jxMateList.isEmpty()) {
			for (Material mate : jxMateList) {
				writeMaterialNode(writer, "JXXX", mate, uid, costQuotaName,false);
			}
		}
		writer.endNode();

	}

	public void writeCLNode(HierarchicalStreamWriter writer,
			String costQuotaName, List<Material> clMateList, long uid) {
		
		writer.startNode("CL");
		//材料
		if (!clMateList.isEmpty()) {
			for (Material mate : clMateList) {
				writeMaterialNode(writer, "CLXX", mate, uid, costQuotaName,false);
			}
		}
		writer.endNode();
	}

	public void writeRGNode(HierarchicalStreamWriter writer,
			String costQuotaName, List<Material> rgMatelist, long uid) {
		writer.startNode("RG");
		//人工
		if (!rgMatelist.isEmpty()) {
			for (Material mate : rgMatelist) {
				writeMaterialNode(writer, "RGXX", mate, uid,costQuotaName,false);
			}
		}
		writer.endNode();
	}


    /**
     * Writes one fee row from a CostTabSum, or an empty row when obj is null. JSJC is the
     * base-expression value rounded to 5 places. A rate of 100 is written as FL "0", so a row at
     * full rate shows no rate, while a rate of 10 is written as 10.
     */
    protected void writeZLJECostItemValue(HierarchicalStreamWriter writer, String feeName, String nodeName, Object obj, int dec) {
        if (obj != null) {
            CostTabSum costitem = (CostTabSum) obj;
            writer.startNode(nodeName);
            writerStr(writer, "XMMC", feeName);
			Double jsjc =FuncMath.roundFloatTo(costitem.getBaseExpressionValue(), 5);
            writerStr(writer, "JSJC", StringUtil.formatDoubleValue(jsjc));
			//写入费率 10%写入10
            if (Math.abs(costitem.getRate() - 100) < 1e-07)
                writerStr(writer, "FL", "0");
            else
                writerDec(writer, "FL", costitem.getRate(), 3);
            writerDec(writer, "JE", costitem.getTotal(), dec);
            writer.endNode();
        } else {//若金额构成中无此项目，则导出空值
            writer.startNode(nodeName);
            writerStr(writer, "XMMC", "");
            writerStr(writer, "JSJC", "0");
            writerStr(writer, "FL", "0");
            writerStr(writer, "JE", "0");
            writer.endNode();
        }
    }
	/**
	 * Writes a placeholder row with an empty XMMC and zero JSJC, FL and JE.
	 */
	protected void writeZLJECostItemNull(HierarchicalStreamWriter writer, String nodeName,String XMMC) {
		writer.startNode(nodeName);
		writerStr(writer, "XMMC", "");
		writerStr(writer, "JSJC", "0");
		writerStr(writer, "FL", "0");
		writerStr(writer, "JE", "0");
		writer.endNode();
	}


	/**
	 * In FBJ mode, JE is the FBJHJ value from the unit's result set. Otherwise it is
	 * totalWithoutSBF, which marshal must have set first.
	 */
	protected void writeDWGCZJInfo(HierarchicalStreamWriter writer,
			UnitProject unitproject) {
		if (config.isExportFBJ()) {
			writerDec(writer, "JE",ValueSetUtil.getValue("FBJHJ",unitproject.getResultValueSet()),totalDec);
			writerDec(writer, "AQWMF", getFBJAQWMF(unitproject), 2);
		}
		else {
			writerDec(writer, "JE",totalWithoutSBF,totalDec);
			writerDec(writer, "AQWMF", getAQWMF(unitproject), 2);
		}
	}
	//仅导出安全文明施工费
	@Override
    protected Double getAQWMF(CostItem item) {
		String[] names = { "AQWMSGFHJ" };
		double aqwmf = 0;
		for (String name : names) {
			Double value = item.getValueByName(name);
			if (value != null)
				aqwmf += value;
		}
		return aqwmf;
    }
	
	/**
	 * Types C, Z, CB, CS and CZ count as materials. writeGLJHZ and writeZYCLSBSubNode both use
	 * this test to fill their CL lists.
	 */
	protected boolean isCLMate(Material mate){
		//人材机类型为C、Z、CB、CS、CZ的都按照材料报出
		if ("C".equals(mate.getRCJType()) ||"Z".equals(mate.getRCJType())|| "CB".equals(mate.getRCJType())
				|| "CS".equals(mate.getRCJType()) || "CZ".equals(mate.getRCJType()))
			return true;
		return false;
	}

	
	
	/**
	 * Writes ZYCLSB through two hooks: attributes first (none by default), then the ZYCL, ZYSB and
	 * ZYJX child nodes.
	 */
	protected void writeZYCLSB(HierarchicalStreamWriter writer, String nodeName,
			UnitProject unitproject) {
		writer.startNode(nodeName);
		writeZYCLSBAttr(writer, unitproject);
		writeZYCLSBSubNode(writer, unitproject);
		writer.endNode();
	}

	protected void writeZYCLSBAttr(HierarchicalStreamWriter writer,
			UnitProject unitproject) {
		//do nothing;
	}

	/**
	 * Keeps only materials flagged as main. Material types and type "G" go to ZYCL, and type "J"
	 * goes to ZYJX. A MateEquipment goes to ZYSB when its material is flagged main. Materials with
	 * zero quantity in this unit are skipped.
	 */
	protected void writeZYCLSBSubNode(HierarchicalStreamWriter writer,
			UnitProject unitproject) {
		Project project = (Project) unitproject.getRoot();
		String costQuotaName = project.getCostQuotaName();
		long uid = unitproject.getId();
		List<Material> mainMatelist = new ArrayList<Material>();
		List<Equipment> mainSblist = new ArrayList<Equipment>();
		List<Material> mainJXList = new ArrayList<Material>();
		List<BaseItem> matelist = project.getMaterialList().getChildren();
		if (matelist != null && !matelist.isEmpty()) {
			for (BaseItem bitem : matelist) {
				Material mate = (Material) bitem;

				if(NumberUtil.doubleIsZero(getMateQty(mate, uid)))
					continue;

				//预制构件也导出到ZYCL节点下
				if(mate.isMainMate()){
					if (isCLMate(mate)||"G".equals(mate.getRCJType()))
						mainMatelist.add(mate);
					if ("J".equals(mate.getRCJType()))
						mainJXList.add(mate);
				}
			}
		}

		//主要设备
		EquipmentList equipmentList = project.getEquipmentList();
		List<Equipment> equipments = equipmentList.getEquipsByQuotaOrders(unitproject);
		if (!CollectionUtil.isEmpty(equipments)){
			for (Equipment equip: equipments){
				if (!(equip instanceof MateEquipment)) continue;
				MateEquipment mateEquipment=(MateEquipment)equip;
				Material material=mateEquipment.getMaterial();
				//设备
				 if(material.isMainMate())
					 mainSblist.add(equip);
			}
		}


		writeZYCLNode(writer, costQuotaName, mainMatelist, uid);
		writeZYSBNode(writer, costQuotaName, mainSblist, uid);
		writeZYJXNode(writer, costQuotaName, mainJXList, uid);
	}

	public void writeZYJXNode(HierarchicalStreamWriter writer,
			String costQuotaName, List<Material> mainJXList, long uid) {
		writer.startNode("ZYJX");
		if (!mainJXList.isEmpty()) {
			for (Material mate : mainJXList) {
				writeMaterialNode(writer, "JXXX", mate, uid, costQuotaName,true);
			}
		}
		writer.endNode();
	}

	public void writeZYSBNode(HierarchicalStreamWriter writer,
			String costQuotaName, List<Equipment> mainSblist, long uid) {
		writer.startNode("ZYSB");

		//设备
		if (!mainSblist.isEmpty()){
			for (Equipment mateEquip : mainSblist) {
				writeEquipmentNode(writer, "SBXX", (MateEquipment)mateEquip, uid, costQuotaName,true);
			}
		}
		writer.endNode();
	}

	public void writeZYCLNode(HierarchicalStreamWriter writer,
			String costQuotaName, List<Material> mainMatelist, long uid) {
		writer.startNode("ZYCL");
		// 材料
		if (!mainMatelist.isEmpty()) {
			for (Material mate : mainMatelist) {
				writeMaterialNode(writer, "CLXX", mate, uid,costQuotaName,true);
			}
		}
		writer.endNode();
	}
	
	/**
	 * XH is the unit's 1-based position among its owner's children; the owner must be a BaseItem.
	 */
	protected void writeXH(HierarchicalStreamWriter writer ,UnitProject unitproject)
	{
		writerStr(writer, "XH", String.valueOf(((BaseItem) unitproject.getOwner()).indexOf(unitproject) + 1));
	}

	/**
	 * The first spec listing decides the mode for all of them. Outside unit-cost mode, each spec
	 * listing's "FX" group is written as an FBGC. In unit-cost mode, only the first spec listing's
	 * captions are written.
	 */
	protected void writeFBFXs(HierarchicalStreamWriter writer,
			MarshallingContext context, List<BaseItem> items) {
		writer.startNode("FBFX");
		BaseItem firstSpecListing = items.get(0);
		//非综合单价模式时按分部工程导出，否则导出分项标题
		if (!CostItemUtil.isUnitCost(firstSpecListing)) {
			for (BaseItem item : items) {
				SpecListing speclisting = (SpecListing) item;
				GrpListing grplisting = (GrpListing)speclisting.getObjectByName("FX");
				writeObj(context, writer, "FBGC", grplisting);
			}
		} else {
			if (firstSpecListing instanceof SpecListing)
				writeFXCaptions(context, writer,
						(SpecListing) firstSpecListing);
		}
		writer.endNode();
	}

	/**
	 * Same split as writeFBFXs, but for measure costs: each spec listing's "CS" StepCost becomes a
	 * CSFBGC, or in unit-cost mode the first spec listing's captions are written.
	 */
	protected void writeCSXMs(HierarchicalStreamWriter writer,
			MarshallingContext context, List<BaseItem> items) {
		// 措施项目
		writer.startNode("CSXM");
		BaseItem firstSpecListing = items.get(0);
		if (!CostItemUtil.isUnitCost(firstSpecListing)) {
			for (BaseItem item : items) {
				SpecListing speclisting = (SpecListing) item;
				StepCost stepcost = (StepCost)speclisting.getObjectByName("CS");
				writeObj(context, writer, "CSFBGC", stepcost);
			}
		} else {
			if (firstSpecListing instanceof SpecListing)
				writeCScaptions(context, writer,
						(SpecListing) firstSpecListing);
		}
		writer.endNode();
	}

	/**
	 * BUSINESS_TYPE is put into the context before convertAnother so the converters called for the
	 * captions can read it. An empty caption list yields one default FBGC instead.
	 */
	protected void writeFXCaptions(MarshallingContext context,
			HierarchicalStreamWriter writer, SpecListing specListing) {
		context.put("BUSINESS_TYPE", "FX");
		List<Caption> captions = getSpecListingFXCaptions(specListing);
		//如果分部分项中无内容，则写一个默认的分部工程
		if (CollectionUtil.isEmpty(captions)) {
			writeEmptyFBGC(writer, specListing);
			return;
		}
		for (Caption caption : captions) {
			writer.startNode("FBGC");
			context.convertAnother(caption);
			writer.endNode();
		}
	}

	protected void writeEmptyFBGC(HierarchicalStreamWriter writer,
			SpecListing specListing) {
		BidConverterUtil17.writeFBGC(writer, config, CostItemUtil.isQuotaPricingType(specListing));
	}

	/**
	 * Takes the level-0 items of the spec listing's "FX" group and keeps only the Caption
	 * instances.
	 */
	private List<Caption> getSpecListingFXCaptions(SpecListing specListing) {
		List<Caption> captions = new ArrayList<Caption>();
		GrpListing grplisting = (GrpListing)specListing.getObjectByName("FX");
		List<Caption> fxCaptions = TypeCastUtil.filterAndCastToType(CalcUtil.getItems(grplisting, 0), Caption.class);
		if (!CollectionUtil.isEmpty(fxCaptions))
			captions.addAll(fxCaptions);
		return captions;
	}

	//得到具体用到的措施项目
	private List<Caption> getSpecListingCSCaptions(SpecListing specListing, Map<Caption,Caption> map) {
		List<Caption> captions = new ArrayList<Caption>();
		StepCost stepCost = (StepCost) specListing.getObjectByName("CS");
		List<Caption> csCaptions = TypeCastUtil.filterAndCastToType(CalcUtil.getItems(stepCost, 0), Caption.class);
		if (!CollectionUtil.isEmpty(csCaptions))
			captions.addAll(csCaptions);
		return captions;
	}

	/**
	 * Sets BUSINESS_TYPE to "CS" and clears CS_COSTTAB_EXPORTED before converting captions. With
	 * no captions, a default CSFBGC holding the measure cost table is written instead.
	 */
	protected void writeCScaptions(MarshallingContext context,
			HierarchicalStreamWriter writer, SpecListing specListing) {

		context.put("BUSINESS_TYPE", "CS");
		context.put("CS_COSTTAB_EXPORTED",false);
		Map<Caption, Caption> map = new HashMap<Caption, Caption>();
		List<Caption> captions = getSpecListingCSCaptions(specListing, map);
		if (CollectionUtil.isEmpty(captions)) {
			// 导出默认的措施项目费用明细：
			writeEmptyCSGC(writer, specListing);
			return;
		}
		for (Caption caption : captions) {
			writer.startNode("CSFBGC");// 分部工程
			context.convertAnother(caption);
			writer.endNode();
		}
	}

	/**
	 * In unit-cost mode the default node carries the real measure table total and its ZJCSXM rows.
	 * Otherwise FBGCFHJ is "0" and the ZJCS table is written empty.
	 */
	protected void writeEmptyCSGC(HierarchicalStreamWriter writer,
			SpecListing specListing) {
		writer.startNode("CSFBGC");// 分部工程
		writerStr(writer, "FBGCMC", "");

		StepCost stepCost = (StepCost) specListing.getObjectByName("CS");
		if (CostItemUtil.isUnitCost(specListing)){
			writerDec(writer, "FBGCFHJ", stepCost.getCostTab().getTotal(), -2);
		}
		else{
			writerStr(writer, "FBGCFHJ", "0");
		}

		writeNode(writer, "QFTJ");// 缺省空
		writeNode(writer, "QFBZ");
		BidConverterUtil17.writeBlankNode4DECS(writer, config, CostItemUtil.isQuotaPricingType(specListing));
		writer.startNode("ZJCS"); 
		if (CostItemUtil.isUnitCost(specListing)){
			writeCSCostTab(writer, stepCost.getCostTab(),csTabOption, config, "ZJCSXM", -2);
		}
		else {
			writeEmptyCostTab(writer, config, "ZJCSXM");
		}
		writer.endNode();
		writer.endNode();
	}

	protected void writeEmptyCSXM(HierarchicalStreamWriter writer,
			boolean quotaPriceType) {
		BidConverterUtil17.writeBlankNode4CSXM(writer, config, quotaPriceType);
	}

	protected void writeEmptyFBFX(HierarchicalStreamWriter writer,
			boolean quotaPriceType) {

		BidConverterUtil17.writeBlankNode4FBFX(writer, config, quotaPriceType);
	}

	/**
	 * Turns the unit's comma-separated mon codes into sorted 1-based positions in the project's
	 * mon list, dropping codes that are not in the list. E.g. codes "B,A,X" with list A,B give
	 * positions 2 and 1, written as "1,2"; no matches give "".
	 */
	private String getIndexStrOfMonCode(UnitProject unitProject)
	{
		String monCodes = unitProject.getMonCodes();
		if (StringUtil.isStringEmptyOrNull(monCodes)) return "";

		if (unitProject.getRoot() instanceof Project) {
			Project project = (Project) unitProject.getRoot();
			Tuples<String, String> monList = getMonList(project);
			String[] codes = monCodes.split(",");
			StringBuilder builder = new StringBuilder();
			List<Integer> indexs = new ArrayList<Integer>();
			for(String code : codes)
			{
				int index = findIndexOfMoncodes(monList,code);
				if(index == -1) continue;
				indexs.add(index);
			}
			if (CollectionUtil.isEmpty(indexs)) {
				return "";
			}
			Collections.sort(indexs);
			for(Integer index : indexs)
			{

				builder.append(index + ",");
			}
			String temp = builder.toString();
			if(temp.endsWith(","))
				return temp.substring(0,temp.length()-1);
			return "";
		}
		return "";
	}

	/**
	 * Returns i+1 for the first entry whose left value equals code, so positions are 1-based. -1
	 * means not found or an empty list.
	 */
	private int findIndexOfMoncodes(Tuples<String, String> monList, String code) {
		if (monList==null || monList.isEmpty()) return -1;
		for(int i=0;i< monList.size();i++) {
			if(monList.get(i).left().equals(code)) {
				return ++i;
			}
		}
		return -1;
	}

	/**
	 * Hook that writes the last TZSY value held by config; override it to compute the value per
	 * unit.
	 */
	protected void writeTZSY(HierarchicalStreamWriter writer, UnitProject unitproject) {
		//默认取config中的TZSY实现
		//需要单独实现tzsy的请重写该方法
		writerStr(writer, "TZSY", config.getLastTZSY());
	}

    /**
     * Builds the ZJHZ summary and, for XM cost quotas, drops rows named "按企业核定类别". It then renames
     * the rows through zjhzTabOption and writes each non-summary row as FYXM. The FXHJ or FBJFX
     * row gets one FYXMZC per FX caption or spec listing. Rows directly after a top-level row that
     * are sub rows, or deeper than level 1, are written as FYXMZC inside it.
     */
    public void writeUnitProjectCostItemValue(HierarchicalStreamWriter writer, String nodeName, UnitProject unitproject, MarshallingContext context, int dec) {
        List<BaseItem> sumItems= getTabByCode(unitproject, "ZJHZ");
		// An empty table and a table emptied by filtering both produce the blank DWGCF node.
		if (CollectionUtil.isEmpty(sumItems)) {//若为空，则生成空节点
			BidConverterUtil17.writeBlankNode4DWGCF(writer);
			return;
		}
		filterZJHZQYItems(unitproject, sumItems);
		if(CollectionUtil.isEmpty(sumItems)) {
			BidConverterUtil17.writeBlankNode4DWGCF(writer);
			return;
		}
        writer.startNode(nodeName);

		procTabItemName(sumItems,zjhzTabOption);

        // Counts the rows written, including the FX sub rows added by writeFXSubItems. Zero means
        // every row was a summary row, and a blank FYXM is written.
        int exportCnt = 0;
		for (int i=0;i<= sumItems.size() - 1 ;i++){
			BaseItem sumItem = sumItems.get(i);
			//跳过合计项
			if (isSummaryItem(sumItem))
            	continue;
			exportCnt++;
			writer.startNode("FYXM");
			context.convertAnother(sumItem);
			int exptSpec = 0;
			//导出分项明细
			if(StringUtil.sameStr(getItemCode(sumItem), "FXHJ") ||
					StringUtil.sameStr(getItemCode(sumItem), "FBJFX")){
                exportCnt = writeFXSubItems(writer, unitproject, sumItem, dec, exportCnt);
                // exptSpec is the number from which later sub rows continue. E.g. with FXHJ as the
                // first row, XH "1" and three spec listings, rows 1.1 to 1.3 are written and
                // exportCnt goes from 1 to 4. exptSpec is then 3, so the next sub row is
                // renumbered "1.4".
                exptSpec = exportCnt - 1;
			}


			//调整分项明细下费用的序号
			if (i+1<sumItems.size()){
				BaseItem nextitem = sumItems.get(i+1) ;
				// Consumes the following sub rows and advances i so the outer loop does not write
				// them again. Renumbering happens only after an FX row; other sub rows keep their
				// own XH.
				while (nextitem != null && (isSubSum(nextitem) || getItemLevel(nextitem)>1)){
					if (exptSpec > 0){
						exptSpec++;
						String newSNo = getItemSNo(sumItem) + "." + String.valueOf(exptSpec);
						setItemSNo(nextitem, newSNo);
					}
					writeObj(context, writer, "FYXMZC", nextitem);

					i++;
					if (i+1<sumItems.size()){
						nextitem = sumItems.get(i+1) ;
					}else break;
				}
			}
			writer.endNode();
		}
		//无导出项时写空白节点
		if (exportCnt==0 ){
			BidConverterUtil17.writeBlankNode4FYXM(writer);
		}

        writer.endNode();
    }

	/**
	 * Adds one sub row per spec listing, or per caption of its FX group in unit-cost mode,
	 * numbered by j from 1 across all spec listings. Spec listings without an "FX" group are
	 * skipped. Returns exportCnt plus the number of rows written.
	 */
	protected int writeFXSubItems(HierarchicalStreamWriter writer,
                                         UnitProject unitproject, BaseItem sumItem, int dec, int exportCnt) {
		List<BaseItem> items = unitproject.getChildren();

		if (CollectionUtil.isEmpty(items)) return exportCnt;

		int j=1;
		for (BaseItem item : items) {
			SpecListing speclisting = (SpecListing) item;
			GrpListing grplisting = (GrpListing)speclisting.getObjectByName("FX");
			if (grplisting==null) continue;

			//综合单价模式下按分项标题导出
			if (CostItemUtil.isUnitCost(grplisting)) {
				List<Caption> captions = TypeCastUtil.filterAndCastToType(CalcUtil.getItems(grplisting, 0), Caption.class);
				if (CollectionUtil.isEmpty(captions)) continue;
				for (Caption caption : captions) {
                    exportCnt++;
					wrriteFXCaption(writer, sumItem, caption, j++, dec);
				}
			}
			else {
                exportCnt++;
				writeFXSpec(writer, sumItem, speclisting, grplisting, j++, dec);
			}
		}

		return exportCnt;
	}

	/**
	 * The row's XH is the parent's XH, a ".", then subSNo. JE is "0" in listing mode, otherwise
	 * the group total.
	 */
	protected void writeFXSpec(HierarchicalStreamWriter writer, BaseItem sumItem, SpecListing speclisting, GrpListing grplisting, int subSNo, int dec) {
		writer.startNode("FYXMZC");
		writerStr(writer, "XH", getItemSNo(sumItem)+ "." + String.valueOf(subSNo++));
		writerStr(writer, "XMMC", speclisting.getName());
		writerStr(writer, "FL", "0");

		if (config.isExportListing())
			writerStr(writer, "JE","0");
		else
			writerDec(writer, "JE", grplisting.getTotal(), dec);
		writerStr(writer, "JSBF", "");
		writerStr(writer, "AQWMF","0");
		writer.endNode();
	}

	/**
	 * Same layout as writeFXSpec, but the name and total come from a caption.
	 */
	protected void wrriteFXCaption(HierarchicalStreamWriter writer,
								   BaseItem sumItem, Caption caption, int subSNo, int dec) {
		writer.startNode("FYXMZC");
		writerStr(writer, "XH", getItemSNo(sumItem)+ "." +  String.valueOf(subSNo++));
		writerStr(writer, "XMMC", caption.getName());
		writerStr(writer, "FL", "0");
		if (config.isExportListing())
			writerStr(writer, "JE","0");
		else
			writerDec(writer, "JE", caption.getTotal(),dec);
		writerStr(writer, "JSBF", "");
		writerStr(writer, "AQWMF","0");
		writer.endNode();
	}

	/**
	 * These accessors read the level, code, name or serial number of FBJCostTabSum and CostTabSum
	 * rows, and return 1 or "" for any other item.
	 */
	public int getItemLevel(BaseItem sumItem) {
		if (sumItem instanceof FBJCostTabSum)
			return ((FBJCostTabSum)sumItem).getLevel();
		else if (sumItem instanceof CostTabSum)
			return ((CostTabSum)sumItem).getLevel();
		return 1;
	}

	public String getItemCode(BaseItem sumItem) {
		if (sumItem instanceof FBJCostTabSum)
			return ((FBJCostTabSum)sumItem).getCode();
		else if (sumItem instanceof CostTabSum)
			return ((CostTabSum)sumItem).getCode();
		return "";
	}
	/**
	 * Unlike the getters, the two checks run without else, so an item of both types gets setSno
	 * twice with the same value.
	 */
	public void setItemSNo(BaseItem sumItem, String newSNo) {
		if (sumItem instanceof FBJCostTabSum)
			((FBJCostTabSum)sumItem).setSno(newSNo);
		 if (sumItem instanceof CostTabSum)
			((CostTabSum)sumItem).setSno(newSNo);
	}
	public String getItemName(BaseItem sumItem) {
		if (sumItem instanceof FBJCostTabSum)
			return ((FBJCostTabSum)sumItem).getName();
		else if (sumItem instanceof CostTabSum)
			return ((CostTabSum)sumItem).getName();
		return "";
	}
	public String getItemSNo(BaseItem sumItem) {
		if (sumItem instanceof FBJCostTabSum)
			return ((FBJCostTabSum)sumItem).getSno();
		else if (sumItem instanceof CostTabSum)
			return ((CostTabSum)sumItem).getSno();
		return "";
	}

	/**
	 * A row counts as a summary when its code is "ZJHZ" or its name is "合计"; such rows are not
	 * written as FYXM.
	 */
	private boolean isSummaryItem(BaseItem baseItem ){
		String code = getItemCode(baseItem );
        String name = getItemName(baseItem );
        if (StringUtil.sameStr(code,"ZJHZ") || StringUtil.sameStr(name,"合计")) return true;
        return false;
	}



	/**
	 * The methods cast without checks, so in FBJ mode every item must be an FBJCostTabSum, and
	 * otherwise every item must be a CostTabSum. Names are replaced in place with the getFeeName
	 * result.
	 */
	private void procTabItemName(List<BaseItem> sumItems, Option opt) {
		if (config.isExportFBJ()) procFBJCostSumItemName(sumItems, opt);
		else procCostSumItemName(sumItems, opt);
	}
    protected void procCostSumItemName(List<BaseItem> sumItems, Option opt) {
        for (int i=0;i<= sumItems.size() - 1 ;i++){
            CostTabSum sumItem = (CostTabSum)sumItems.get(i);

			String name = getFeeName(config,opt,sumItem.getName(),sumItem.getCode());
			sumItem.setName(name);
		}
	}
    protected void procFBJCostSumItemName(List<BaseItem> sumItems, Option opt) {
		for (int i=0;i<= sumItems.size() - 1 ;i++){
			FBJCostTabSum sumItem = (FBJCostTabSum)sumItems.get(i);

			String name = getFeeName(config,opt,sumItem.getName(),sumItem.getCode());
			sumItem.setName(name);
		}
	}

	//不导出设备费时，从表达式中去掉设备费代号
	protected String removeSBFExp(String expr) {
		if (!StringUtil.isStringEmptyOrNull(expr) && !config.isExportSBF()) {
			Set<String> codes = CostItemUtil.getSBFCodes();
			for (String code : codes) {
				expr = expr.replaceAll(String.format("^%s%s", code, "\\+"), "");
				expr = expr.replaceAll(String.format("%s%s", "\\+", code), "");
			}
			return expr;
		}
		return expr;
	}

	/**
	 * Applies only when CostQuotaUtil reports an XM cost quota. Rows of either sum type whose name
	 * contains "按企业核定类别" are removed from the list in place; null names go through
	 * getStringWetherNull first.
	 */
	protected void filterZJHZQYItems(UnitProject unitproject, List<BaseItem> sumItems) {

		if(CollectionUtil.isEmpty(sumItems)) return;
		if(!CostQuotaUtil.isXMCostQuota(unitproject)) return;
		//将按企业核定类别去掉
		Iterator<BaseItem> iterator = sumItems.iterator();
		while(iterator.hasNext()) {
			BaseItem child = iterator.next();
			if(child instanceof CostTabSum) {
				CostTabSum sum = (CostTabSum)child;
				String name = StringUtil.getStringWetherNull(sum.getName());
				//去掉名称中带有按企业核定类别的项
				if(name.contains("按企业核定类别")) iterator.remove();
			}
			else if(child instanceof FBJCostTabSum) {
				FBJCostTabSum sum = (FBJCostTabSum)child;
				String name = StringUtil.getStringWetherNull(sum.getName());
				//去掉名称中带有按企业核定类别的项
				if(name.contains("按企业核定类别")) iterator.remove();
			}
		}
	}

	//序号中含“.”的为子项
	private boolean isSubSum( BaseItem nextitem ) {
		String sno = "";
		if (nextitem instanceof CostTabSum)
			sno = ((CostTabSum)nextitem).getSno();
		else if (nextitem instanceof FBJCostTabSum)
			sno =  ((FBJCostTabSum)nextitem).getSno();
		if (sno != null && sno.indexOf(".")>=0) {
			return true;
		}
		return false;
	}

	/**
	 * Writes one row for a CostTabSum, or nothing when obj is null. The fee name is resolved
	 * before JE is chosen, so a row named "专业工程暂估价" or "暂列金额" after renaming keeps its real amount
	 * even in listing mode.
	 */
	protected void writeQTCostItemValue(HierarchicalStreamWriter writer,Option option,String nodeName, Object obj, int dec) {

		if (obj != null) {
			CostTabSum costitem = (CostTabSum) obj;
			writer.startNode(nodeName);

			writerStr(writer, "XH", costitem.getSno());
			String feeName =getFeeName(config,option,costitem.getName(),costitem.getCode());

			writerStr(writer, "XMMC",feeName);
			//专业工程暂估价与暂列金额始终导出金额
			if ("专业工程暂估价".equals(feeName)||"暂列金额".equals(feeName)) {
				writerDec(writer, "JE", costitem.getTotal(), dec);
			}
            else if (config.isExportListing())
                writerStr(writer, "JE","0");
            else
                writerDec(writer, "JE",costitem.getTotal(), dec);
			writerStr(writer, "BZ",costitem.getRemark());
			writer.endNode();
		}
	}

	/**
	 * Removes "合计" rows from the ZCBFWF table, then writes one ZCBFLB per level-1 row. Each gets a
	 * ZCBFXX per ContractorCostTabSum child, or a blank ZCBFXX when it has no children. An empty
	 * table gives an empty ZCBF node.
	 */
	protected void writeZCBNode(HierarchicalStreamWriter writer,Option option,UnitProject unitProject, int dec){
		List<BaseItem> items = getTabByCode(unitProject,"ZCBFWF");
		writer.startNode("ZCBF");
		if(!CollectionUtil.isEmpty(items)){
			//去掉合计项
			Iterator<BaseItem> iterator = items.iterator();
			while(iterator.hasNext()) {
				CostTabSum baseItem = (CostTabSum)iterator.next();
				if(StringUtil.sameStr("合计", baseItem.getName())) {
					iterator.remove();
				}
			}

			// A missing serial number is filled from a counter that advances only for rows that
			// lacked one; e.g. three rows without XH become "1", "2" and "3".
			int i=0;
			for(BaseItem item:items){
				ContractorCostTabSum ctSum = (ContractorCostTabSum)item;
				//仅导出第一层的费用项目
				if (ctSum.getLevel()!= 1) continue;
				if(StringUtil.isStringEmptyOrNull(ctSum.getSno()))
					ctSum.setSno(String.valueOf(++i));
				writer.startNode("ZCBFLB");

				writeZCBProp(writer, zcbfwfTabOption, ctSum, dec);
				//导出分项节点
				if (ctSum.hasChildren()){ //若有，导出，否，导出空节点
					List<BaseItem> children = ctSum.getChildren();
					for (BaseItem subItem:children){
						if(!(subItem instanceof ContractorCostTabSum)) continue;
						writer.startNode("ZCBFXX");
						writeZCBProp(writer, zcbfwfTabOption, (ContractorCostTabSum)subItem, dec);
						writer.endNode();
					}
				}
				else{
					BidConverterUtil17.writeBlankNode4ZCBFXX(writer, config, "ZCBFXX");
				}
				writer.endNode();
			}
		}
		writer.endNode();
	}

	/**
	 * JSJC is the base value, FL is "0" for a rate of 100, and JE is "0" in listing mode.
	 */
	private void writeZCBProp(HierarchicalStreamWriter writer, Option option, ContractorCostTabSum ctSum, int dec){
		writerStr(writer, "XH", ctSum.getSno());
		String feeName =getFeeName(config,option,ctSum.getName(),ctSum.getCode());
		writerStr(writer, "XMMC", feeName );
		//写入费率 10%写入10
		writerDec(writer, "JSJC", ctSum.getBaseValue(), dec);
		if (Math.abs(ctSum.getRate() - 100) < 1e-07)
			writerStr(writer, "FL", "0");
		else
			writerDec(writer, "FL", ctSum.getRate(), 3);
		if (config.isExportListing())
			writerStr(writer, "JE","0");
		else
			writerDec(writer, "JE", ctSum.getTotal(), dec);

	}
	/**
	 * Writes nodeName with one child per level-1 row of the tabCode table, skipping rows named
	 * "合计". An empty ZYZGJ table falls back to the unit's ZYGCZGJHJ value as one synthetic row
	 * numbered "1". Any other empty table, or a zero fallback value, gives a blank node.
	 */
	protected void writeQTCostItemValue(HierarchicalStreamWriter writer,Option option,String nodeName,String childnodeName, String tabCode,UnitProject unitProject, int dec) {
		List<BaseItem> items = getTabByCode(unitProject,tabCode);
		if(!CollectionUtil.isEmpty(items)){
			writer.startNode(nodeName);
			int i=0;
			int exportCnt = 0;//当均无费用时导出空白节点
			for(BaseItem item:items){
				CostTabSum ctSum = (CostTabSum)item;
				//1、合计项不参与导出
				//2、仅导出第一层的费用项目
				if(StringUtil.sameStr("合计", ctSum.getName())) continue;
				if (ctSum.getLevel()!= 1) continue;

				//序号为空时按顺序补写
				i++;
				if(StringUtil.isStringEmptyOrNull(ctSum.getSno()))
					ctSum.setSno(String.valueOf(i));
                exportCnt++;
				writeQTCostItemValue(writer, option, childnodeName, ctSum, dec);
			}
            // If every row was skipped, the node still gets one blank child.
            if (exportCnt==0)
            	writeBlankNode4QTFYZC(writer, childnodeName);
			writer.endNode();
		}
		else{
			if("ZYZGJ".equalsIgnoreCase(nodeName)) {
				// This fallback applies when the ZYGCZGJ table yields no rows but the unit's
				// result set holds a non-zero ZYGCZGJHJ.
				double  zjzgjhj   = ValueSetUtil.getValue("ZYGCZGJHJ",unitProject.getResultValueSet());
				if(!NumberUtil.doubleIsZero(zjzgjhj)){
					CostTabSum ctSum = new CostTabSum();
					ctSum.setSno("1");
					ctSum.setName("专业工程暂估价");
					ctSum.setTotal(zjzgjhj);

					writer.startNode(nodeName);
					writeQTCostItemValue(writer, option, childnodeName, ctSum, dec);
					writer.endNode();
				}
				else{
					writeBlankNode4QTFY(writer, nodeName, childnodeName);
				}
			}else{
				writeBlankNode4QTFY(writer, nodeName, childnodeName);
			}
		}
	}

	protected void writeBlankNode4QTFY(HierarchicalStreamWriter writer,
			String nodeName, String childnodeName) {
		BidConverterUtil17.writeBlankNode4QTFY(writer, config, nodeName,
				childnodeName);
	}

	protected void writeBlankNode4QTFYZC(HierarchicalStreamWriter writer, String childnodeName) {
		BidConverterUtil17.writeBlankNode4QTFYZC(writer, config,
				childnodeName);
	}
	
	//规范名称模式下，记录名称有变化的费用项目及其原名称
	private Map<CalcCostItem,String> trancFeeName(UnitProject unit,Option opt,String code){
		//只有一个分项时不需要替换
		if (!config.isExportStandarFeeName()
			||opt == null 
			||StringUtil.isStringEmptyOrNull(code) 
			|| !unit.hasChildren() 
			||unit.subSize() == 1
			) return null;
		
			Map<CalcCostItem, String> result = new HashMap<CalcCostItem,String>();
			for (BaseItem bItem:unit.getChildren()){
				SpecListing spec = (SpecListing)bItem;
				CostTab costTabByCode = spec.getCostTabByCode(code);
				if(costTabByCode == null)
					continue;
				List<BaseItem> children = costTabByCode.getChildren();
				if(CollectionUtil.isEmpty(children))
					continue;
				else {
					for (BaseItem cItem:children){
						CalcCostItem calcItem = (CalcCostItem)cItem;
						String oldName = calcItem.getName();
						String feeName =getFeeName(config,opt,calcItem);
						if (!StringUtil.sameStr(feeName,calcItem.getName()))
							result.put(calcItem,oldName);
					}
				}
			}
					
		return result;
	}
	
	/**
	 * Writes the recorded names back; a null or empty map does nothing.
	 */
	private void resumeFeeName(Map<CalcCostItem,String> trancMap){
		if (trancMap==null ||trancMap.isEmpty()) return;
		Set<Map.Entry<CalcCostItem, String>> entrySet = trancMap.entrySet();
		for (Map.Entry<CalcCostItem, String> entry:entrySet){
			entry.getKey().setName(entry.getValue());
		}
		
	}


	/**
	 * Builds a fresh summary object for the given table code and returns its
	 * getChildrenExcludeFLBF rows. Unknown codes return null, as does SJ when the tax cost has no
	 * children. ZLJE and ZYGCZGJ keep only level-1 rows, and ZLJE is also sorted.
	 */
	public List<BaseItem> getTabByCode(UnitProject unitProject,String code){
		CostTabSum sum = null;
		if("ZJHZ".equals(code)){
			if (config.isExportFBJ()) {
				// In FBJ mode the ZJHZ rows come from an FBJCostTabSum built with CODE formatting,
				// so callers receive FBJCostTabSum items rather than CostTabSum items.
				FBJCostTabSum fbjCostTabSum = new FBJCostTabSum(unitProject, ExpressionFormat.FormatType.CODE);
				fbjCostTabSum.genItems();
				return fbjCostTabSum.getChildren();
			}else {
				sum = new CostTabSum(unitProject,code);
				sum.mergeXmlCostTabs(!config.isExportStandarFeeName());
			}
		}
		else if("QT".equals(code)){
			// QT and GF wrap the merge in trancFeeName and resumeFeeName, so names recorded before
			// the merge are put back on the source items afterwards; both pass gfTabOption.
			Map<CalcCostItem, String> trancFeeNameMap = trancFeeName(unitProject,gfTabOption,code);
			sum = new CostTabSum(unitProject,code);
			sum.mergeXmlCostTabs(!config.isExportStandarFeeName());
			resumeFeeName(trancFeeNameMap);
		}
		else if("CS".equals(code)){
			sum = new StepCostTabSum(unitProject,code);
			sum.mergeXmlCostTabs(!config.isExportStandarFeeName());
		}
		else if("GF".equals(code)){
			Map<CalcCostItem, String> trancFeeNameMap = trancFeeName(unitProject,gfTabOption,code);
			sum = new GFCostTabSum(unitProject,code);
			sum.mergeXmlCostTabs(!config.isExportStandarFeeName());
			resumeFeeName(trancFeeNameMap);
		}
		else if ("SJ".equals(code)) {
			GFCostTabSum gfSum = new GFCostTabSum(unitProject, code);
			gfSum.merge("SJ");
			if (gfSum.getSjCost()!=null &&gfSum.getSjCost().hasChildren())
				return gfSum.getSjCost().getChildren();
			else
				return null;
		}
		else if("ZLJE".equals(code)){
			sum = new InterimCostTabSum(unitProject,code);
			sum.sumCalcInExportXml();
			sum.mergeByCode();
			//去除子节点
			List<BaseItem> children = sum.getChildrenExcludeFLBF();
			filterSubItems(children);
			ReportFilterUtil.sortItems(children);//排序
			return children;
		}
		else if("ZCBFWF".equals(code)){
			//总承包服务费
			sum = new ContractorCostTabSum(unitProject,code);
			sum.sumCalcInExportXml();
		}
		else if("JRG".equals(code)){
			sum = new DayWorkCostTabSum(unitProject,code);
			sum.sumCalcInExportXml();
		}
		else if ("ZYGCZGJ".equals(code)) {//专业工程暂估价
			sum = new ZYGCZGCostTabSum(unitProject,code);
			sum.sumCalcInExportXml();
			//去除子节点
			List<BaseItem> children = sum.getChildrenExcludeFLBF();
			filterSubItems(children);
			return children;
		}
		if (sum == null)
			return null;
		return sum.getChildrenExcludeFLBF();
	}



	/**
	 * Removes CostTabSum rows deeper than level 1 from the list in place; items of other types
	 * stay.
	 */
	private void filterSubItems(List<BaseItem> children) {
		if(CollectionUtil.isEmpty(children)) return;
		Iterator<BaseItem> iterator = children.iterator();
		while(iterator.hasNext()) {
			BaseItem baseItem = iterator.next();
			if(baseItem instanceof CostTabSum) {
				CostTabSum costTabSum = (CostTabSum)baseItem;
				if(costTabSum.getLevel() > 1)
					iterator.remove();
			}
		}
	}

	//规费项目
	protected void writeGFSubItem(HierarchicalStreamWriter writer, int dec, CostTabSum costitem) {

		writerStr(writer, "XMMC", handleName(gfTabOption,costitem,costitem.getName()));
		writerStr(writer, "JSJC", removeSBFExp(costitem.getBaseExpression()));
		if (config.isExportListing()) {
			writerStr(writer,"FL","0");
			writerStr(writer, "JE","0");
		}
        else {//费率为10%时，导出值为10，不导出0.1的数值
			if(Math.abs(costitem.getRate() - 100 )<1e-07)
				writerStr(writer,"FL","0");
			else
				writerDec(writer,"FL",costitem.getRate(), 3);
			writerDec(writer, "JE",costitem.getTotal(),dec);
		}
	}

	/**
	 * Resolves the export name through getFeeName for CalcCostItem and CostTabSum items; for any
	 * other item the given name is returned unchanged.
	 */
	private String handleName(Option opt,BaseItem item, String name) {
		if (item instanceof CalcCostItem)
			name = getFeeName(config,opt, (CalcCostItem)item);
		else if (item instanceof CostTabSum) {
			CostTabSum sItem = (CostTabSum)item;
			name = getFeeName(config,opt,sItem.getName(),sItem.getCode());
		}
		return name;
	}
	//写设备节点
	protected void writeEquipmentNode(HierarchicalStreamWriter writer, String nodeName, MateEquipment mateEquip, long uid, String costQuotaName ,boolean isExptMain) {
		writer.startNode(nodeName);
		Material mate = mateEquip.getMaterial();
		writeEquipmentAttr(writer, mateEquip, uid, costQuotaName, isExptMain, mate);
		writer.endNode();
	}


	/**
	 * @param isExptMain 是否按主要材料导出，为true时按配置决定是否导出数量
	 */
    public void writeEquipmentAttr(HierarchicalStreamWriter writer, MateEquipment mateEquip, long uid, String costQuotaName, boolean isExptMain, Material mate) {
        writerStr(writer, "BH", getDisplayCode(mateEquip));

        writerStr(writer, "JGBM", getMateSourceCode(mate,costQuotaName));

        writerStr(writer, "MC", mateEquip.getName());
        writerStr(writer, "GG", BidConverterUtil17.getMaterialValue(mate, "GG"));
        writerStr(writer, "DW", BidConverterUtil17.getMaterialValue(mate, "DW"));
		writeMateQty(writer, mate, uid, isExptMain);
        if (config.isExportZYPrice())
            writerDecStr(writer, "SQDJ", BidConverterUtil17.getMaterialValue(mate, "SQDJ"));
        else
            writerStr(writer, "SQDJ", "0");
        writerDecStr(writer, "ZZSL", BidConverterUtil17.getMaterialValue(mate, "ZZSL"));

        if (config.isExportZYPrice())
            writerDecStr(writer, "SHDJ", BidConverterUtil17.getMaterialValue(mate, "SHDJ"));
        else
            writerStr(writer, "SHDJ", "0");

		writeMateHJ(writer, mate, uid);

        writerStr(writer, "JGLY", BidConverterUtil17.getMaterialValue(mate, "JGLY"));
    }

    /**
     * UserEquipment, and equipment without a material, use the device code. Otherwise MateCodeUtil
     * combines the material's code and sub code.
     */
    private String getDisplayCode(Equipment mateEquip) {
        if (mateEquip instanceof UserEquipment)
            return mateEquip.getDeviceCode();

        Material material=null;
        if(mateEquip instanceof MateEquipment)
            material=((MateEquipment)mateEquip).getMaterial();

        if (material==null) return mateEquip.getDeviceCode();

        return MateCodeUtil.getDisplayCode(
            material.getMateCode(),material.getSubCode());
    }

    //写材料节点
    protected void writeMaterialNode(HierarchicalStreamWriter writer, String nodeName, Material mate, long uid, String costQuotaName, boolean isExptMain) {
		if (mate == null)
            return;

		writer.startNode(nodeName);

		writeMateAttr(writer, mate, uid, costQuotaName, isExptMain);
		writer.endNode();
	}

    public void writeMateAttr(HierarchicalStreamWriter writer, Material mate, long uid, String costQuotaName, boolean isExptMain) {
        writerStr(writer, "BH", MateCodeUtil.getDisplayCode(mate.getMateCode(), mate.getSubCode()));
        writerStr(writer, "JGBM", getMateSourceCode(mate,costQuotaName));
        // With isExportNameWithTag the display name is written; otherwise the plain MC value is
        // written.
        if (config.isExportNameWithTag())
            writerStr(writer, "MC", mate.getDispName());
        else
            writerStr(writer, "MC", BidConverterUtil17.getMaterialValue(mate, "MC"));
        writerStr(writer, "GG", BidConverterUtil17.getMaterialValue(mate, "GG"));
        writerStr(writer, "DW", BidConverterUtil17.getMaterialValue(mate, "DW"));
		writeMateQty(writer, mate, uid, isExptMain);
        if (config.isExportZYPrice())
            writerDecStr(writer, "SQDJ", BidConverterUtil17.getMaterialValue(mate, "SQDJ"));
        else
            writerStr(writer, "SQDJ", "0");
        writerDecStr(writer, "ZZSL", BidConverterUtil17.getMaterialValue(mate, "ZZSL"));

        if (config.isExportZYPrice())
            writerDecStr(writer, "SHDJ", BidConverterUtil17.getMaterialValue(mate, "SHDJ"));
        else
            writerStr(writer, "SHDJ", "0");

		writeMateHJ(writer, mate, uid);

        writerStr(writer, "JGLY", BidConverterUtil17.getMaterialValue(mate, "JGLY"));
    }

	/**
	 * For main-material lists, SL is written only when ZY quantities are exported, and is "0"
	 * otherwise. Other lists always get the unit quantity at precision -3.
	 */
	protected void writeMateQty(HierarchicalStreamWriter writer, Material mate, long uid, boolean isExptMain) {
		if (isExptMain) {
            if (config.isExportZYQty())
			    writerDec(writer, "SL", getMateQty(mate, uid), -3);
            else
                writerStr(writer, "SL", "0");
		}
		else
			writerDec(writer, "SL", getMateQty(mate, uid), -3);
	}

	protected double getMateSQHJ(Material mate, long uid){
		return mate.getSQTotalPrice(uid);
	}

	/**
	 * SQHJ needs both ZY quantity export and ZY price export; otherwise "0" is written.
	 */
	protected void writeMateHJ(HierarchicalStreamWriter writer, Material mate, long uid){
        if (config.isExportZYQty() && config.isExportZYPrice()) {
            writerDec(writer, "SQHJ", getMateSQHJ(mate, uid), -2);
        } else {
            writerStr(writer, "SQHJ", "0");
        }
    }

	/**
	 * Hook returning the material's quantity for the unit id. Every list builder here skips
	 * materials for which this is zero, so overriding it changes which materials are exported.
	 */
	protected double getMateQty(Material mate, long id) {
		return mate.getAllQty(id);
	}

    /**
     * Needs a non-empty DWGCMC attribute; otherwise returns null without reading children. The
     * unit type is taken from the front of config.getUnitTypes() and removed, so the next unit
     * reads the next entry. It is mapped through G2P_ZYLB and replaced by "土建" when empty or not
     * supported by the project's cost quota.
     */
    public Object unmarshal(HierarchicalStreamReader reader,
    		UnmarshallingContext context) {
        UnitProject unitproject = null;

        String name = reader.getAttribute("DWGCMC");
		if (name ==null || "".equals(name))   return null;

        String zylbValue = "";
        List<String> unitTypes = config.getUnitTypes();
		String readUnitType;
        if (!CollectionUtil.isEmpty(unitTypes) ) {
            readUnitType = unitTypes.get(0);
            if (!StringUtil.isStringEmptyOrNull(readUnitType))
            	zylbValue = readUnitType;
            unitTypes.remove(0);
        }
        zylbValue = BidConverterUtil17.getOptionValue(
                BidProjectHelper.getGuidRuleOptions(config),
                "G2P_ZYLB", zylbValue);
        if(StringUtil.isStringEmptyOrNull(zylbValue)) zylbValue = "土建";
        Project project =BidProjectHelper.bidprojectCtrl.getProject();
        List<String> supportUnits = CostQuotaVerManager.getUnitProject(project.getCostQuotaName());
        if (CollectionUtil.isEmpty(supportUnits) || ! (supportUnits.contains(zylbValue)))
        	zylbValue = "土建";
        
        // A null result from the controller is returned as is, and the children are left unread.
        unitproject = BidProjectHelper.bidprojectCtrl.addUnitProject(name, zylbValue);
        if (unitproject == null) {
            return unitproject;
        } else {
            String nodeName = "";
            initRead(context, unitproject);
            // Children are routed by node name and unlisted nodes are skipped. moveUp runs for
            // every node, which keeps the reader in step.
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                nodeName = reader.getNodeName();
                if ("FBFX".equals(nodeName)) {
                    readFBFX(reader, context, unitproject);
                } else if ("CSXM".equals(nodeName)) {
                    readCSXM(reader, context, unitproject);
                } else if ("QTXM".equals(nodeName))
                	readQTXM(reader, unitproject);
                else if ("YSJG".equals(nodeName))
                	readEquipments(reader, context, unitproject);
                else if ("DWGCF".equals(nodeName)) {
                	readDWGCF(reader, context, unitproject);
                }
                else if ("GLJHZ".equals(nodeName))
                	readGLJHZ(reader);
                else if("JGCL".equals(nodeName))
                	readJGCL(reader);
                reader.moveUp();
            }
            return unitproject;
        }
    }
    /**
     * Reads each JGCLXX with readMaterialInfo, which only updates materials that already exist.
     */
    protected void readJGCL(HierarchicalStreamReader reader) {
    	while (reader.hasMoreChildren()) {
    		 reader.moveDown();
             String nodeName = reader.getNodeName();
             if ("JGCLXX".equals(nodeName)) {
            	 readMaterialInfo(reader);
             }
             reader.moveUp();
         }
    }

    //在内存读取工料机信息
    protected void readGLJHZ(HierarchicalStreamReader reader) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("RG".equals(nodeName) ||"CL".equals(nodeName)
            		||"JX".equals(nodeName) ||"SB".equals(nodeName)) {
            	readMaterial(reader);	
            }
            reader.moveUp();
        }
    }
    private void readMaterial(HierarchicalStreamReader reader) {
    	while (reader.hasMoreChildren()) {
    		reader.moveDown();
    		String nodeName = reader.getNodeName();
    		if ("RGXX".equals(nodeName) ||"JXXX".equals(nodeName)
    				||"CLXX".equals(nodeName) ||"SBXX".equals(nodeName)) {
    			 readMaterialInfo(reader);	
    		}
    		reader.moveUp();
    	}
    }
    /**
     * The BH code selects a Content through config, and the row is ignored when no content or
     * material matches. Otherwise the row overwrites the material's prices, rates, source, risk
     * range and delivery details.
     */
    private void readMaterialInfo(HierarchicalStreamReader reader) {
    		String code = readStrValue(reader, "BH");
    		Content content = config.getContentByCode(code);
    		if(content == null) return;
    		Material material = content.getMaterial();
    		if(material == null) return;
    		
    		material.setbTMarketPrice(readDecValue(reader, "SQDJ"));
    		material.setZzsRate(readDecValue(reader, "ZZSL"));
    		material.setaTMarketPrice(readDecValue(reader, "SHDJ"));
    		material.setSource(readStrValue(reader, "JGLY"));
    		material.setStandardPrice(readDecValue(reader, "JZDJ"));//基准单价
    		material.setFxCoef(readStrValue(reader,"FXCBFD"));//风险承担幅度
    		material.setQcl(readStrValue(reader, "ZLDJ"));
    		material.setSupplyTime(readStrValue(reader, "GYSJ"));
    		material.setArrivePlace(readStrValue(reader, "SDDD"));
    		material.setRemark(readStrValue(reader, "BZ"));
    }
    
    //读取主要材料设备
    protected void readZYCLSB(HierarchicalStreamReader reader,
    		Project project) {
    	while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("ZYCL".equals(nodeName)) {
                readZYCL(reader, project);
            } else if ("ZYSB".equals(nodeName)) {
            	readZYSB(reader, project);
            } else if ("ZYJX".equals(nodeName)) {
            	readZYJX(reader, project);
            }
            reader.moveUp();
        }
	}

	private void readZYJX(HierarchicalStreamReader reader,
			Project project) {
		 while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("JXXX".equals(nodeName)) {
           	 readMainMaterial(reader, project, "J");
            }
            reader.moveUp();
        }
	}

	private void readZYSB(HierarchicalStreamReader reader,
			Project project) {
		 while (reader.hasMoreChildren()) {
	            reader.moveDown();
	            String nodeName = reader.getNodeName();
	            if ("SBXX".equals(nodeName)) {
	           	 readMainMaterial(reader, project, "SB");
	            }
	            reader.moveUp();
	        }
	}

	private void readZYCL(HierarchicalStreamReader reader,
			Project project) {
		 while (reader.hasMoreChildren()) {
	            reader.moveDown();
	            String nodeName = reader.getNodeName();
	            if ("CLXX".equals(nodeName)) {
	           	 readMainMaterial(reader, project, "C");
	            }
	            reader.moveUp();
	        }
	}

	/**
	 * Each row creates a new material flagged "zbMate" and adds it to the project list, even when
	 * a material with the same code exists; readMaterial gives it its code and sub code first.
	 */
	private void readMainMaterial(HierarchicalStreamReader reader,
			Project project, String rcjType) {
		MaterialList materialList = project.getMaterialList();
		Material material = new Material();
		material.addMateFlag("zbMate");
		readMaterial(reader, project, rcjType, materialList, material);
		materialList.addMate(material);
	}
    /**
     * The sub code is regenerated through genSubCode when it is missing or already taken by a
     * material with the same code. SQDJ, ZZSL and SHDJ must be numeric, because Double.valueOf
     * throws on other text and on null.
     */
    private String readMaterial(HierarchicalStreamReader reader,
			Project project, String rcjType, MaterialList materialList,
			Material material) {
    	material.setRCJType(rcjType);
		String bh = readStrValue(reader, "BH");
		CodeSplitUtil.setMaterialCode(material, 1, bh, project);

		//子编码为空或已存在时重新生成
		if(!StringUtil.isStringEmptyOrNull(material.getSubCode())){
			Material m = materialList.searchMaterial(material.getCode(), material.getSubCode());
			if(m!=null){
				material.setSubCode(materialList.genSubCode(material.getCode()));
			}
		}
		else{
			material.setSubCode(materialList.genSubCode(material.getCode()));
		}
		
		String mc = readStrValue(reader, "MC");
		material.setName(mc);
		String gg = readStrValue(reader, "GG");
		material.setMspec(gg);
		String dw = readStrValue(reader, "DW");
		material.setCalcUnit(dw);
		
		String sqdj = readStrValue(reader, "SQDJ");
		material.setbTMarketPrice(Double.valueOf(sqdj));

		String zzsl = readStrValue(reader, "ZZSL");
		material.setZzsRate(Double.valueOf(zzsl));

		String shdj = readStrValue(reader, "SHDJ");
        material.setaTMarketPrice(Double.valueOf(shdj));
		
		String hgly = readStrValue(reader, "JGLY");
		material.setSource(hgly);
		return bh;
	}

    //读取单位工程费用项目
    protected CostTab readDWGCF(HierarchicalStreamReader reader, UnmarshallingContext context,
			UnitProject unitproject){
    	if (unitproject.hasChildren()) {
			for (BaseItem baseItem : unitproject.getChildren()) {
    			if (baseItem instanceof SpecListing) {
    				SpecListing spec = (SpecListing) baseItem;
					IScript qt = spec.getObjectByName("ZJHZ");
					if (!(qt instanceof CostTab)) continue;
					CostTab qtCostTab = (CostTab)qt;
					readFYXM(reader, qtCostTab);
				}
			}
		}
    	return null;
    }

	/**
	 * Walks FYXM rows recursively, nested rows included. A row named "分部分项工程费" is skipped together
	 * with its children. Rows are matched by name; a new row gets the XH and a code made of
	 * getNewItemPreCode plus config.getFYXMCode().
	 */
	protected void readFYXM(HierarchicalStreamReader reader, CostTab qtCostTab) {
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String mc = reader.getAttribute("XMMC");
			if (mc.equals("分部分项工程费")) {
				reader.moveUp();
				continue;
			}
			CalcCostItem calc = getCalcCostItemByName(qtCostTab, mc);
			if (calc == null) {
				calc = qtCostTab.createCalcCostItem();
				calc.setName(mc);
				String xh = reader.getAttribute("XH");
				if(xh!=null)
					calc.setSno(xh);
				String preCode = getNewItemPreCode();
				calc.setCode(preCode + config.getFYXMCode());
				qtCostTab.add(calc);
			}
			//递归读取子节点
			readFYXM(reader, qtCostTab);
			reader.moveUp();
		}
	}

    
    
    /**
     * Hook for the prefix of codes given to new FYXM rows; the default yields "CODE" followed by
     * config.getFYXMCode().
     */
    protected String getNewItemPreCode() {
        return "CODE";
    }

	/**
	 * Adds YSJG/SB/SBXX rows as user equipment attached to the first spec listing, creating one
	 * named "新增分部工程" when the first child is not a spec listing. Does nothing unless the root is a
	 * Project.
	 */
	protected void readEquipments(HierarchicalStreamReader reader, UnmarshallingContext context, UnitProject unitProject)
    {
        IBaseItem root = unitProject.getRoot();
        if (!(root instanceof Project))
            return;

        Project project = (Project) root;
        SpecListing specListing = getFirstSpecListing(unitProject);
        DocumentDirector director = new DocumentDirector();
        if (specListing == null)
            specListing = director.addSpecListingWithNoCaption(unitProject, "新增分部工程", -1);

        EquipmentList equipmentList = project.getEquipmentList();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if ("SB".equalsIgnoreCase(getNodeName(reader))){
                while(reader.hasMoreChildren()){
                    reader.moveDown();
                    if("SBXX".equalsIgnoreCase(getNodeName(reader))){
                        readEquipment(reader, context, specListing, equipmentList);
                    }
                    reader.moveUp();
                }
            }
            reader.moveUp();
        }
    }

    /**
     * Rows with neither a code nor a name are dropped.
     */
    private void readEquipment(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing specListing, EquipmentList equipmentList) {
        UserEquipment equipment = new UserEquipment();
        fillEquipment(reader, context, equipment, specListing);
        if (StringUtil.isStringEmptyOrNull(equipment.getDeviceCode()) &&
                StringUtil.isStringEmptyOrNull(equipment.getName()))
        {
            return;
        }
        equipmentList.addUserEquipment(specListing, equipment);
    }

    /**
     * The quantity is applied per spec listing through modifyQty; the other values are set
     * directly on the equipment.
     */
    private void fillEquipment(HierarchicalStreamReader reader, UnmarshallingContext context, UserEquipment equipment, SpecListing specListing) {
        String code = readStrValue(reader, "BH");

        String name = readStrValue(reader, "MC");
        String spec = readStrValue(reader, "GG");
        String unit = readStrValue(reader, "DW");
        double qty = readDecValue(reader, "SL");
        double bTPrice = readDecValue(reader, "SQDJ");
        double zzsRate = readDecValue(reader, "ZZSL");
        double aTPrice = readDecValue(reader, "SHDJ");
        String source = readStrValue(reader, "JGLY");

        equipment.setDeviceCode(code);
        equipment.setName(name);
        equipment.setSpec(spec);
        equipment.setUnit(unit);
        equipment.setBTMarketPrice(bTPrice);
        equipment.setATMarketPrice(aTPrice);
        equipment.setZZSRate(zzsRate);
        equipment.setSource(source);

        equipment.modifyQty(specListing,qty);
    }

	/**
	 * Returns the first child only when it is a SpecListing, otherwise null; unlike
	 * getFirstSpecLisintg, it does not create one.
	 */
	private SpecListing getFirstSpecListing(UnitProject unitProject)
    {
        SpecListing specListing=null;

        if(unitProject.hasChildren()){
            BaseItem item=unitProject.getItem(0);
            if(item instanceof SpecListing)
                specListing=((SpecListing)item);
        }

        return specListing;
    }

	/**
	 * Must run before FBFX and CSXM are read. Unit-cost units store their spec listing in the
	 * context; other units reset the controller's stepindex, which readCSXM advances per CSFBGC.
	 */
	protected void initRead(UnmarshallingContext context, UnitProject unitproject) {
		if (CostItemUtil.isUnitCost(unitproject))
			context.put("SPECLISTING_PROJECT", BidProjectHelper.bidprojectCtrl.getSpecListing(unitproject));
		else BidProjectHelper.bidprojectCtrl.stepindex = 0;
	}

   /**
    * Converts each FBGC into a Caption on the unit, with BUSINESS_TYPE "FX" in the context for
    * that conversion.
    */
   private void readFBFXForUnitCost(HierarchicalStreamReader reader,
			UnmarshallingContext context, UnitProject unitproject) {
		context.put("BUSINESS_TYPE", "FX");
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("FBGC".equals(nodeName)) {
				context.convertAnother(unitproject, Caption.class);
			}
			reader.moveUp();
		}
	}

	/**
	 * Unit-cost units read FBFX as captions; other units read one GrpListing per FBGC.
	 */
	protected void readFBFX(HierarchicalStreamReader reader,
			UnmarshallingContext context, UnitProject unitproject) {
		if(!CostItemUtil.isUnitCost(unitproject))
		{
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				String nodeName = reader.getNodeName();
				if ("FBGC".equals(nodeName)) {
					context.convertAnother(unitproject, GrpListing.class);
				}
				reader.moveUp();
			}
		}
		else
			readFBFXForUnitCost(reader, context, unitproject);
	}

	private void readCSXMForUnitCost(HierarchicalStreamReader reader,
			UnmarshallingContext context, UnitProject unitproject) {
		context.put("BUSINESS_TYPE", "CS");
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("CSFBGC".equals(nodeName)) {
				context.convertAnother(unitproject, Caption.class);
			}
			reader.moveUp();
		}
	}

	protected void readCSXM(HierarchicalStreamReader reader,
			UnmarshallingContext context, UnitProject unitproject) {
		if (!CostItemUtil.isUnitCost(unitproject)) {
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				String nodeName = reader.getNodeName();
				// Each CSFBGC becomes a StepCost and advances stepindex, so a unit with several
				// measure groups appends each one after those already read.
				if ("CSFBGC".equals(nodeName)) {
					context.convertAnother(unitproject, StepCost.class);
					//单位工程下，多于一个措施工程费，则在现有措施工程费后面添加
					BidProjectHelper.bidprojectCtrl.stepindex++;
				}
				reader.moveUp();
			}
		}
		else
			readCSXMForUnitCost(reader, context, unitproject);
	}

	/**
	 * Routes QTXM children to their readers; other children, such as the fee nodes written from
	 * mapZLJEAttrs, are skipped.
	 */
	protected void readQTXM(HierarchicalStreamReader reader,UnitProject unitproject){
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("QTXMFHZ".equals(nodeName)) {
				readQTFYTab(reader, unitproject);
			}
			else if ("ZLJE".equals(nodeName)) {
				readZLJE(reader, unitproject);
			}
			else if ("ZCBF".equals(nodeName)) {
				readZCBF(reader, unitproject);
			}
			else if ("ZYZGJ".equals(nodeName)) {
				readZYGCZGJ(reader, unitproject);
			}
			reader.moveUp();
		}
	}
	/**
	 * Clears the first spec listing's contractor cost table and rebuilds it from ZCBFLB rows with
	 * a non-empty XMMC. Returns early when there is no spec listing or no table.
	 */
	protected void readZCBF(HierarchicalStreamReader reader,UnitProject unitproject){
		SpecListing spec = this.getFirstSpecLisintg(unitproject);
		if(spec==null) return;

		CostTab cCost = spec.getContractorCost();
		if(cCost==null) return;
		cCost.clear();

		zcbfxxCount = 0;
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if (!"ZCBFLB".equals(nodeName)) {reader.moveUp();continue ;}
			String cbname = reader.getAttribute("XMMC");
			if (!StringUtil.isStringEmptyOrNull(cbname))
				readZCBFLB(reader,cCost,cbname);
			reader.moveUp();
		}
	}
	/**
	 * Adds a row coded ZCBFWF plus the running count. When FL is 0 but JE is non-zero, the rate
	 * becomes 100; e.g. FL "0" with JE "500" gives 100, while FL "5" stays 5. With no children and
	 * still no base expression, the JSJC attribute becomes the base expression.
	 */
	private void readZCBFLB(HierarchicalStreamReader reader,CostTab cCost,String cbname){
		CalcCostItem cCostItem = new FlatCalcCostItem();
		cCostItem.setName(cbname);
		//恢复序号
		zcbfxxCount++;
		cCostItem.setCode("ZCBFWF" + zcbfxxCount);
		cCostItem.setSno(readStrValue(reader, "XH"));
		cCostItem.setRate(0);
		cCostItem.setDefaultRate(0);
		cCost.add(cCostItem);
		String je = StringUtil.null2Str0(reader.getAttribute("JE"));
		String rate = StringUtil.null2Str0(reader.getAttribute("FL"));
		String jsjc = reader.getAttribute("JSJC");
		if (NumberUtil.isDouble(rate) && NumberUtil.isDouble(je) && NumberUtil.isDouble(jsjc)) {
			double dRate = Double.valueOf(rate);
			double dJE = Double.valueOf(je);
			if (NumberUtil.doubleIsZero(dRate) && (!NumberUtil.doubleIsZero(dJE))) {
				dRate = 100;
			}
			cCostItem.setRate(dRate);
		}
		// Decided before the children are read: when the new row has no base expression,
		// readZCBFXX appends each child's code to it.
		boolean addChildCode = StringUtil.isStringEmptyOrNull(cCostItem.getBaseExpression());
		boolean hasChild = false;
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("ZCBFXX".equals(nodeName)) {
				String xmname = reader.getAttribute("XMMC");
				if (!StringUtil.isStringEmptyOrNull(xmname)){
					readZCBFXX(reader,cCost,cCostItem,xmname,addChildCode);
					hasChild = true;
				}
			}
			reader.moveUp();
		}
		if((!hasChild) && StringUtil.isStringEmptyOrNull(cCostItem.getBaseExpression()))
			cCostItem.setBaseExpression(jsjc);
	}
	//获取同级费用项目的子项数目
	private int getFlatCalcCostItemChildCount(CostTab costTab,FlatCalcCostItem costItem){
		int index = costTab.indexOf(costItem);
		if (index<0) return index;
		int cnt=0;
		for (int i=index+1;i<costTab.subSize();i++){
			BaseItem item = costTab.getItem(i);
			if (item instanceof FlatCalcCostItem ){
				FlatCalcCostItem fItem = (FlatCalcCostItem)item;
				if (fItem.getLevel()==costItem.getLevel()+1)
					cnt++;
				else if (fItem.getLevel()<=costItem.getLevel() ) return cnt;
			}
		}
		return cnt;
	}
	/**
	 * Inserts a level-2 child right after the parent's existing children, keeping file order. With
	 * the parent at index 2 and two children already, the new row goes to index 5. With
	 * addCodeToParent, the parent's base expression grows like "ZCBFWF2+ZCBFWF3".
	 */
	private void readZCBFXX(HierarchicalStreamReader reader,CostTab cCost, CalcCostItem parent, String cbname, boolean addCodeToParent){
		CalcCostItem cCostItem = new FlatCalcCostItem();
		cCostItem.setName(cbname);
		((FlatCalcCostItem)cCostItem).setLevel(2);
		//恢复编号
		zcbfxxCount++;
		cCostItem.setCode("ZCBFWF" + zcbfxxCount);
		cCostItem.setSno(readStrValue(reader, "XH"));
		//插入到父项已有子项之后，保持原始顺序
		int index = cCost.indexOf(parent) + getFlatCalcCostItemChildCount(cCost,(FlatCalcCostItem)parent);
		cCost.insert(index+1,cCostItem);
		String jsjc = StringUtil.null2Str0(reader.getAttribute("JSJC"));
		cCostItem.setBaseExpression(jsjc);
		String je = StringUtil.null2Str0(reader.getAttribute("JE"));
		String rate = StringUtil.null2Str0(reader.getAttribute("FL"));
		if (NumberUtil.isDouble(rate) && NumberUtil.isDouble(je)) {
			double dRate = Double.valueOf(rate);
			double dJE = Double.valueOf(je);
			if(NumberUtil.doubleIsZero(dRate) && (!NumberUtil.doubleIsZero(dJE))){
				dRate = 100;
			}
			cCostItem.setRate(dRate);
		}
		//将子项代号累加到父项的计算基础中
		if (addCodeToParent) {
			if (StringUtil.isStringEmptyOrNull(parent.getBaseExpression()))
				parent.setBaseExpression(cCostItem.getCode());
			else
				parent.setBaseExpression(parent.getBaseExpression() + "+"+cCostItem.getCode());
		}
	}


	private CalcCostItem getContractorCostItem(CostTab cCost, String name, CalcCostItem parent,boolean isZCBFXX) {
		if (isZCBFXX) {
			if(parent.hasChildren()) {
				for(BaseItem baseItem:parent.getChildren()) {
					CalcCostItem cCostItem = (CalcCostItem)baseItem;
					if (StringUtil.sameStr(name, cCostItem.getName()))
						return cCostItem;
				}
			}
			else return null;
		}
		else{
			if(cCost.hasChildren()){
				for(BaseItem baseItem:cCost.getChildren()){
					if (baseItem instanceof CalcCostItem){
						CalcCostItem cCostItem = (CalcCostItem)baseItem;
						if (StringUtil.sameStr(name, cCostItem.getName()))
							return cCostItem;
					}
				}
			}
			else return null;
		}
		return null;
	}
	//按名称取计日工子项，不存在时新建
	protected DayWorkCostItem getDayWorkSubItem(DayWorkCost dayCost,String name) {
		if (dayCost.hasChildren()) {
			for(BaseItem baseItem:dayCost.getChildren()) {
				if (baseItem instanceof DayWorkCostItem) {
					if (name.equals(((DayWorkCostItem)baseItem).getName()))
						return (DayWorkCostItem)baseItem;
				}
			}
		}
		DayWorkCostItem dCostItem=new DayWorkCostItem();
		dayCost.add(dCostItem);
		dCostItem.setName(name);
		return dCostItem;
	}
	/**
	 * JRGRG, JRGCL and JRGJX map to the fixed groups "人工", "材料" and "施工机械", and other node names
	 * are ignored. Each XM child becomes a new item in its group.
	 */
	protected void readDayWorkSubItem(HierarchicalStreamReader reader,
			DayWorkCost dayCost, String nodeName) {
		DayWorkCostItem dayCostItem = null;
		if ("JRGRG".equals(nodeName)) {
			dayCostItem = getDayWorkSubItem(dayCost, "人工");
		}
		else if ("JRGCL".equals(nodeName)) {
			dayCostItem = getDayWorkSubItem(dayCost, "材料");
		}
		else if ("JRGJX".equals(nodeName)) {
			dayCostItem = getDayWorkSubItem(dayCost, "施工机械");
		}
		if (dayCostItem == null) 
			return ;
		while (reader.hasMoreChildren()) {
            reader.moveDown();
            nodeName = reader.getNodeName();
            if("XM".equals(nodeName) ){
            	DayWorkCostItem daySubCostItem = getDayWorkCostItem(reader);
				dayCostItem.add(daySubCostItem);
            }
            reader.moveUp();
        }
	}

	/**
	 * A ZDSL value that is not a number is ignored, and the quantity keeps its default.
	 */
	protected DayWorkCostItem getDayWorkCostItem(HierarchicalStreamReader reader) {
		DayWorkCostItem daySubCostItem = new DayWorkCostItem();
		daySubCostItem.setCode(reader.getAttribute("BH"));
		daySubCostItem.setName(reader.getAttribute("XMMC"));
		daySubCostItem.setUnit(reader.getAttribute("DW"));
		String sl = reader.getAttribute("ZDSL");
		if (sl != null) {
			try {
				daySubCostItem.setQty(Double.valueOf(sl));
			} catch (NumberFormatException e) {
			}
		}
		double price = readDecValue(reader, "ZHDJ");
		daySubCostItem.setPrice(price);
		return daySubCostItem;
	}

	/**
	 * Rows are matched by name in the first spec listing's interim cost table. Only new rows get
	 * XH, a name and a code ZLJE1, ZLJE2 and so on, counted from new rows in this call. Every row
	 * then gets BZ, JE as its base expression and a fixed rate of 100.
	 */
	protected void readZLJE(HierarchicalStreamReader reader,UnitProject unitproject){
		SpecListing spec = this.getFirstSpecLisintg(unitproject);
		int count = 0;
		if(spec==null) return;
		CostTab iCost = spec.getInterimCost();

		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if (!"ZLJEZC".equals(nodeName)) {reader.moveUp();continue ;}
			String mc = reader.getAttribute("XMMC");
			CalcCostItem iCostItem = getCalcCostItemByName(iCost, mc);
			if (iCostItem == null) {
				iCostItem = new FlatCalcCostItem();
				iCost.add(iCostItem);
				iCostItem.setSno(reader.getAttribute("XH"));
				iCostItem.setCode("ZLJE" + ++count);
				iCostItem.setName(mc);
			}
			iCostItem.setRemark(reader.getAttribute("BZ"));
			iCostItem.setBaseExpression(reader.getAttribute("JE"));
			iCostItem.setDefaultRate(100);//固定百分之百
			iCostItem.setRate(100);
			reader.moveUp();
		}
	}
	/**
	 * Always appends new rows, coded ZYGCZGJ1, ZYGCZGJ2 and so on in file order. Each has a rate
	 * of 100 and uses JE as both base expression and total; JE must parse as a double.
	 */
	protected void readZYGCZGJ(HierarchicalStreamReader reader,UnitProject unitproject){
		SpecListing spec = this.getFirstSpecLisintg(unitproject);
		int count = 0;
		if(spec==null) return;
		CostTab iCost = spec.getZYGCZGCost();
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if (!"ZYZGJZC".equals(nodeName)) {reader.moveUp();continue ;}
			FlatCalcCostItem iCostItem = new FlatCalcCostItem();
			iCostItem.setRate(100);
			iCost.add(iCostItem);
			count++;
			iCostItem.setSno(readStrValue(reader, "XH"));
			iCostItem.setCode("ZYGCZGJ" + count);
			iCostItem.setName(readStrValue(reader, "XMMC"));
			iCostItem.setUnits(readStrValue(reader, "JLDW"));
			iCostItem.setRemark(readStrValue(reader, "BZ"));
			iCostItem.setRate(100);
			iCostItem.setDefaultRate(100);
			String je = StringUtil.null2Str0(readStrValue(reader, "JE"));
			iCostItem.setBaseExpression(je);
			iCostItem.setTotal(Double.valueOf(je));
			reader.moveUp();
		}
	}



	/**
	 * Collects XMMC, BZ and XH of all rows first, then applies them to the QT table of every spec
	 * listing. Existing rows matched by name get the comment, plus rate 100 for "专业工程暂估价". Missing
	 * rows are created with rate 100 and a code of "CODE" plus the table size before adding, e.g.
	 * "CODE3" for a three-row table.
	 */
	protected void readQTFYTab(HierarchicalStreamReader reader,UnitProject unitproject){
		List<String> mcList = new ArrayList<String>();
		List<String> bzList = new ArrayList<String>();
		List<String> xhList = new ArrayList<String>();
		while(reader.hasMoreChildren()){
			reader.moveDown();
			mcList.add(reader.getAttribute("XMMC"));
			bzList.add(reader.getAttribute("BZ"));
			xhList.add(reader.getAttribute("XH"));
			reader.moveUp();
		}
		if(mcList.isEmpty() || !unitproject.hasChildren()) return;
		for (BaseItem baseItem:unitproject.getChildren()){
			if (!(baseItem instanceof SpecListing)) continue;
			SpecListing spec = (SpecListing)baseItem;
			IScript qt = spec.getObjectByName("QT");
			if (!(qt instanceof CostTab)) continue;
			CostTab qtCostTab = (CostTab)qt;
			for (int i=0;i<mcList.size();i++) {
				String mc = mcList.get(i);
				CalcCostItem calc = getCalcCostItemByName(qtCostTab, mc);
				if ("专业工程暂估价".equals(mc) && calc != null) calc.setRate(100);
				if (calc == null) {
					calc=qtCostTab.createCalcCostItem();
					calc.setName(mc);
					calc.setSno(xhList.get(i));
					calc.setRate(100);
					calc.setCode("CODE" + qtCostTab.subSize());
					qtCostTab.add(calc);
				}
				calc.setComment(bzList.get(i));
			}
		}
	}
	/**
	 * Returns the first CalcCostItem whose name equals name, or null for an empty name, a null
	 * table or a table without children.
	 */
	protected CalcCostItem getCalcCostItemByName(
			CostTab costTab, String name) {
		if (StringUtil.isStringEmptyOrNull(name)|| costTab==null ||
				!costTab.hasChildren()) return null;
		for(BaseItem baseItem:costTab.getChildren()){
			if (!(baseItem instanceof CalcCostItem)) continue;
			if (StringUtil.sameStr(name, ((CalcCostItem)baseItem).getName())) {
				return (CalcCostItem)baseItem;
			}
		}
		return null;
	}

	/**
	 * An empty unit gets a new spec listing named "零星分项" so read data has a place to go. Otherwise
	 * the first child is returned only when it is a SpecListing.
	 */
	protected SpecListing getFirstSpecLisintg(
			UnitProject unitProject) {
		if(unitProject==null) return null;
		if(unitProject.subSize()==0)
		{
			DocumentDirector dd = new DocumentDirector();
			return  dd.addSpecListing(unitProject, "零星分项", -1);
		}
		else{
			if(unitProject.getItem(0) instanceof SpecListing)
				return (SpecListing)unitProject.getItem(0);
		}
		return null;
	}

    /**
     * Exact class match only; subclasses of UnitProject are not handled by this converter.
     */
    public boolean canConvert(Class type) {
        return UnitProject.class.equals(type);
    }
}
