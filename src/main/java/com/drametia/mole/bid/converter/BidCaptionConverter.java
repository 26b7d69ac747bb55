/*
 * Converts Caption objects to and from XStream XML nodes. The converter handles both "FX" and "CS"
 * business types, chosen by the context key "BUSINESS_TYPE". Marshalling writes a caption's name,
 * total (GCZJ), its listings or quotas, and condition and standard nodes. A CS cost tab is written
 * in full only once per marshalling context, tracked through the context key
 * "CS_COSTTAB_EXPORTED"; later captions get an empty cost tab and add nothing of it to their
 * totals. Unmarshalling creates the caption under the owner that the business type names. It then
 * reads child nodes into listings, quotas, the unit project's condition set, or cost-tab control
 * prices. Node names switch by whether the configured XML type is before or after XML2016.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.bid.util.project.BidProjectCtrl;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class BidCaptionConverter extends BidQFTJConvert implements Converter {
	/**
	 * Option used on export to map the CS cost tab items; resolved once in the constructor from
	 * the guide rule options.
	 */
	private Option exptOpt;
	/**
	 * Option used on import to translate an incoming XMMC name into a cost-tab code in
	 * readCostTabCtrlPrice.
	 */
	private Option impOpt;
	
	public BidCaptionConverter(ConvertConfig config){
		super(config);
		exptOpt = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("P2G_UnitProjectCSCostTab");
		impOpt = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("G2P_UnitProjectCSCostTab");
	}
	
	@Override
	public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {
		// Only "FX" and "CS" produce output; any other or missing business type writes nothing for
		// the caption.
		String dealSpecType = (String) context.get("BUSINESS_TYPE");
		if("FX".equals(dealSpecType)){
			writeFX(obj, writer, context);
		}else if("CS".equals(dealSpecType)){
			writeCS(obj, writer, context);
		}
	}
	
	private void writeFX(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {
		Caption caption = (Caption) obj;
		Project project = (Project)caption.getRoot();
		String costtype = SurveyUtil.getSurveyItemValue(project.getSurvey(),"计价方式");
		// The survey value "计价方式" decides whether items are written as quotas (DEXM, when it
		// equals "定额计价") or as listings (QDXM).
		boolean isQuotaPriceType = costtype.equals("定额计价");
		// 清单封面
		if (caption.isFBFX()) {
			// FXGCMC
			writerStr(writer, "FXGCMC", caption.getName());
			// GCZJ
			if(config.isExportListing()){
				// In listing-only export the total is written as the literal "0" instead of the
				// computed caption total.
				writerStr(writer, "GCZJ", "0");
			}else{
				// Decimal places for the total come from the project parameters for the caption's
				// owner under the key "Total".
				int captionDec = project.getProjectParam().getPrecision(caption.getOwner(), "Total");
				writerDec(writer, "GCZJ", caption.getTotal(),captionDec);
			}
			
			if(!isQuotaPriceType){
				/**写入QDXM*/
				List<Listing> items = caption.getRelatedListing();
				if (items != null && !items.isEmpty()) {
					for(Listing item:items){
						writeObj(context,writer,"QDXM",item);
					}
				}else{
					// An empty or null listing list still yields a placeholder QDXM so the node is
					// present.
					BidConverterUtil.writeBlankNode4QDXM(writer);
				}
			}else{
				writeFXquotas(writer,context,caption);
			}
			/**写入QFTJ*/
			writer.startNode("QFTJ");
			SpecListing speclisting = getSpecListing(caption);
			// aCs gathers every condition set of the spec listing, and is used only to read the
			// two category values below. The QFTJXM entries come from the separate export set that
			// the guide mapping provides.
			CondSet aCs = new CondSet("", "");
			speclisting.getAllCondSet(aCs);
			CondSet condset = getGuidMapping().getCondSet4Export(speclisting);
			String dwgclb = aCs.getCondValue("单位工程类别");
			String gclb = aCs.getCondValue("工程类别");
			List<Cond> condlist = condset.getCondList();
			if (condlist != null && !condlist.isEmpty()) {
				for (Cond cond : condlist) {
					String name = StringUtil.getStringWetherNull(cond.getName()).trim();
					// Conditions whose trimmed name contains "企业核定类别" are left out of QFTJ.
					if(name.contains("企业核定类别")){ continue;}
					writeObj(context,writer,"QFTJXM",cond);;
				}
			}
			writer.endNode();
			// 输出QFBZ 分部标准
			writeQFBZ(writer,dwgclb,gclb);
		} else {
			// A caption that is not FBFX still gets the full node skeleton, with a zero total and
			// empty children.
			writeCScaptionInFX(writer,caption,isQuotaPriceType);
		}
	}
	
	/**
	 * 得到规则定义
	 * @return
	 */
	@Override
	protected ISZGuidExportMapping getGuidMapping(){
		return SZGuidExportManager.getGuidExportMapping(config);
	}
	
	/**
	 * 写入FX封面中的定额
	 * @param writer
	 * @param context
	 * @param caption
	 */
	private void writeFXquotas(HierarchicalStreamWriter writer, MarshallingContext context, Caption caption){
		//判断是否导出
		BidProjectCtrl ctrl = BidProjectHelper.bidprojectCtrl;
		// Quotas are written only when the shared project controller allows quota export; in both
		// other cases a single blank DEXM keeps the node present.
		if(ctrl.isExportQuota()){
			List<Quota> quotas = caption.getRelatedQuotaChildren();
			if (!CollectionUtil.isEmpty(quotas)){
				for(Quota quota:quotas){
					writeObj(context,writer,"DEXM",quota);
				}
			}else{
				BidConverterUtil.writeBlankNode4DEXM(writer);
			}
		}else{
			BidConverterUtil.writeBlankNode4DEXM(writer);
		}
	}
	
	/**
	 * 写入FX造价封面中的CS封面信息
	 * @param writer
	 * @param caption
	 */
	private void writeCScaptionInFX(HierarchicalStreamWriter writer,Caption caption,boolean isQuotaPriceType){
		writerStr(writer, "FXGCMC", caption.getName());
		writerStr(writer, "GCZJ", "0");
		if(!isQuotaPriceType){
			writeEmptyQDXM(writer);
		}else{
			writeEmptyDEXM(writer);
		}
		// QFTJ and QFBZ are opened and closed with no content, so the node structure matches a
		// real FX caption.
		writer.startNode("QFTJ");
		writer.endNode();
		writer.startNode("QFBZ");
		writer.endNode();
	}
	
	/**
	 * 写入空的QDXM节点
	 * @param writer
	 */
	private void writeEmptyQDXM(HierarchicalStreamWriter writer){
		// Numeric fields are written as "0" and text fields as empty strings, matching the field
		// set of a filled QDXM.
		writer.startNode("QDXM");
			writerStr(writer,"XMBM","");
			writerStr(writer,"XMMC","");
			writerStr(writer,"JLDW","");
			writerStr(writer,"GCSL","0");
			writerStr(writer,"ZHDJ","0");
			writerStr(writer,"HJ","0");
			writerStr(writer,"GCNR","");
			writerStr(writer,"XMTZ","");
			writerStr(writer,"JSGZ","");
			writerStr(writer,"RGF","0");
			writerStr(writer,"CLF","0");
			writerStr(writer,"JXF","0");
			writerStr(writer,"QGF","0");
			writerStr(writer,"FXF","0");
			writerStr(writer,"LR","0");
			writerStr(writer,"ZJFS","");
		writer.endNode();
	}
	
	/**
	 * 写入空的DEXM节点
	 * @param writer
	 */
	private void writeEmptyDEXM(HierarchicalStreamWriter writer){
		// Besides the flat fields, the blank quota carries one empty consumption entry (DEXHL/XHL)
		// and one empty unit-price breakdown (ZHDJZC/FYXM).
		writer.startNode("DEXM");
		writerStr(writer,"DEBH","");//定额编号
		writerStr(writer,"XMMC","");//项目名称
		writerStr(writer,"JLDW","");//计量单位
		writerStr(writer,"GCSL","0");//工程数量
		writerStr(writer,"ZHDJ","0");//综合单价
		writerStr(writer,"HJ","0");//合计
		writerStr(writer,"QFLB","");
		writerStr(writer,"JSGD","");//计算规则
		writerStr(writer,"HSJL","");//换算记录
		writerStr(writer,"RGF","0");//人工费
		writerStr(writer,"CLF","0");//材料费
		writerStr(writer,"JXF","0");//机械费
		writerStr(writer,"QGF","0");
		writerStr(writer,"FXF","0");//风险费
		writerStr(writer,"LR","0");//利润
		
		writer.startNode("DEXHL");
			writer.startNode("XHL");
			writerStr(writer,"BH","");
			writerStr(writer,"YBH","");
			writerStr(writer,"MC","");
			writerStr(writer,"GG","");
			writerStr(writer,"DW","");
			writerStr(writer,"SL","0");
			writerStr(writer,"DJ","0");
			writerStr(writer,"LB","");
			writerStr(writer,"GYFS","");
			writerStr(writer,"ZYCL","false");
			writer.endNode();
		writer.endNode();
		
		writer.startNode("ZHDJZC");
			writerStr(writer,"BZ","");
			writer.startNode("FYXM");
			writerStr(writer,"XH","");
			writerStr(writer,"XMMC","");
			writerStr(writer,"FL","0");
			writerStr(writer,"JE","0");
			writerStr(writer,"JSBF","");
			writerStr(writer,"AQWMF","0");
			writerStr(writer,"GF","0");
			writer.endNode();	
		writer.endNode();
		// Closes DEXM, which was opened before the two nested groups.
		writer.endNode();
	}
	
	private void writeQFBZ(HierarchicalStreamWriter writer,String dwgclb,String gclb){
		writer.startNode("QFBZ");
		// The option name is "QFBZ_" plus the unit-project category. A null category concatenates
		// as "QFBZ_null". If no option exists, an empty QFBZ is written.
		Option opt = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("QFBZ_"+dwgclb);
		if (opt != null) {
			List<OptionItem> optItems = opt.getOptionItemList();
			if (!CollectionUtil.isEmpty(optItems)) {
				for (OptionItem optItem : optItems) {
					String code = optItem.getCode();
					// Items without a code are skipped, so they produce no QFBZXM.
					if (code == null)
						continue;
					writer.startNode("QFBZXM");
					writerStr(writer, "MC", code);
					writerStr(writer, "FL", optItem.getName());
					// For codes ending in "类", XZ is true only when the code ends with the
					// project's category. For example, with gclb "X类", code "X类" gives true and
					// code "Y类" gives false. An empty gclb gives false. Codes not ending in "类"
					// are always selected.
					if(code.endsWith("类")){
						if(!StringUtil.isStringEmptyOrNull(gclb)){
							if (code.endsWith(gclb)) {
								writerStr(writer, "XZ", "true");
							} else {
								writerStr(writer, "XZ", "false");
							}
						}else{
							writerStr(writer, "XZ", "false");
						}		
					}else{			
						writerStr(writer, "XZ", "true");
					}
					writer.endNode();
				}
			}
		}
		writer.endNode();
	}
	
	@Override
	public Object unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context) {
		// The caption name is read from the FXGCMC attribute; a missing or empty name aborts with
		// null.
		String name = reader.getAttribute("FXGCMC");
		if (name == null|| ("").equals(name))	return null;
		SpecListing specListing  = (SpecListing) context.get("SPECLISTING_PROJECT");
		String businessType = (String) context.get("BUSINESS_TYPE");
		// The spec listing and business type must both have been put in the context by the caller,
		// otherwise nothing is created.
		if(specListing==null || StringUtil.isStringEmptyOrNull(businessType))	return null;
		
		Listing listing = null;
		// The owner is the child of the spec listing named by the business type, for example the
		// "FX" or "CS" node.
		BaseItem owner = (BaseItem) specListing.getObjectByName(businessType);
		Caption caption = BidProjectHelper.bidprojectCtrl.addCaption(name, owner);
		if(CostItemUtil.isQuotaPricingType(specListing)){
			// Under quota pricing a default listing is created up front, so DEXM quotas read later
			// have a parent listing.
			listing = BidProjectHelper.bidprojectCtrl.addDefaultListing(owner, caption);
		}
		if ("FX".equals(businessType)) {
			return readGrpListing(reader, specListing, context, caption,
					listing);
		}
		// Every business type other than "FX" is read as a step cost.
		return readStepCost(reader, context,caption,listing);
	}
	
	private GrpListing readGrpListing(HierarchicalStreamReader reader,SpecListing specListing,UnmarshallingContext context,Caption caption,Listing listing){
		GrpListing grplisting  = null;
		// Only a caption owned by a GrpListing is read; otherwise null is returned without
		// consuming any child nodes.
		if(caption!=null && caption.getOwner() instanceof GrpListing){
			grplisting = (GrpListing)caption.getOwner();
		}else{
			return grplisting;
		}
		String nodeName = "";
		while(reader.hasMoreChildren()){
			reader.moveDown();
			nodeName = reader.getNodeName();
			if("QDXM".equals(nodeName)){
				// Each QDXM is converted directly into the group listing by the registered Listing
				// converter.
				context.convertAnother(grplisting, Listing.class);
			}else if("DEXM".equals(nodeName)){
				if(listing == null){
					// When no default listing exists yet, one is created lazily on the first DEXM
					// and reused for the following quotas.
					listing = BidProjectHelper.bidprojectCtrl.addDefaultListing(grplisting, caption);
				}
				if(listing != null){
					context.convertAnother(listing, Quota.class);
				}
			}else if("QFTJ".equals(nodeName)){
				/**只有在第一个分部时才进行读取*/
				int indexOf = grplisting.indexOf(caption);
				// QFTJ is applied only when this caption is the first in its group, so the unit
				// project's conditions are set once per group.
				if(indexOf==0){
					readQFTJNode(reader, specListing);
				}
			}
			// Every moveDown is paired with a moveUp so the reader returns to the caption level
			// before the next child.
			reader.moveUp();
		}
		return grplisting;
	}
	
	private void readQFTJNode(HierarchicalStreamReader reader,SpecListing speclisting){
		// The spec listing's owner is cast to UnitProject; the conditions read here are applied at
		// unit-project level.
		UnitProject unitPrj = (UnitProject) speclisting.getOwner();
		CondSet readAllCs = readCondSet(reader,speclisting);
		if(readAllCs == null){
			return;
		}
		// On the first condition import in this conversion, conditions are assigned before
		// unneeded ones are removed; on later imports the removal runs first. The flag is then set
		// so every following call takes the second order.
		if (!config.isHaveSetPrjCondSet()){
			assignCond(unitPrj, readAllCs);
			removeAboveUnNeedCs(unitPrj,readAllCs);
		}else{
			removeAboveUnNeedCs(unitPrj,readAllCs);
			assignCond(unitPrj, readAllCs);
		}
		config.setHaveSetPrjCondSet(true);
		applyCondSet(unitPrj,readAllCs);
	}
	
	/**
	 * Mirrors readGrpListing for CS captions. Returns null when the caption's owner is not a
	 * StepCost.
	 */
	private StepCost readStepCost(HierarchicalStreamReader reader,UnmarshallingContext context,Caption caption,Listing listing){
		StepCost stepcost = null;
		if(caption!=null && caption.getOwner() instanceof StepCost){
			stepcost = (StepCost)caption.getOwner();
		}else{
			return stepcost;
		}
		CostTab csCostTab = stepcost.getCostTab();
		String nodeName = "";
		while(reader.hasMoreChildren()){
			reader.moveDown();
			nodeName = reader.getNodeName();
			// Both DECS and DJCS item containers are accepted, so files written with either XML
			// type can be read.
			if("DECS".equals(nodeName) || "DJCS".equals(nodeName)){
				while(reader.hasMoreChildren()){
					reader.moveDown();
					nodeName = reader.getNodeName();
					if("QDXM".equals(nodeName)){
						context.convertAnother(stepcost, Listing.class);
					}else if("DEXM".equals(nodeName)){
						if(listing == null){
							listing = BidProjectHelper.bidprojectCtrl.addDefaultListing(stepcost, caption);
						}
						if(listing != null){
							context.convertAnother(listing, Quota.class);
						}
					}
					reader.moveUp();
				}
			}else if("FLCS".equals(nodeName) || "ZJCS".equals(nodeName)){
				// Control-price entries are read only when the config enables control-price
				// import; otherwise the FLCS/ZJCS children are skipped unread.
				if(config.isImportCtrlPrice()){
					while(reader.hasMoreChildren()){
						reader.moveDown();
		    			readCostTabCtrlPrice(csCostTab,reader);
		    			reader.moveUp();
					}
				}
			}
			reader.moveUp();
		}
		return stepcost;
	}
	
	/**导入控制价*/
	private void readCostTabCtrlPrice(CostTab csCostTab,HierarchicalStreamReader reader){
		String xmmc = readStrValue(reader,"XMMC");
		if(StringUtil.isStringEmptyOrNull(xmmc)){return;}
		// XMMC is translated to a cost-tab code through the import option; unknown codes (index
		// below zero) and non-numeric JE values are ignored.
		String code = impOpt.code2Name(xmmc);
		int index = csCostTab.getItemIndexByCode(code);
		if(index<0){return ;}
		FlatCalcCostItem item = (FlatCalcCostItem)csCostTab.getItem(index);
		String strReadJE = readStrValue(reader,"JE");
		if(!NumberUtil.isDouble(strReadJE)){return ;}
		// The imported amount is added to the item's existing control total and rounded half-up to
		// two places. For example, a current total of 10 plus JE "12.345" gives 22.345, stored as
		// 22.35. Repeated entries with the same XMMC therefore accumulate.
		BigDecimal bd = (new BigDecimal(strReadJE)).add(new BigDecimal(item.getCtrlTotal()));
		double tempTotal = bd.setScale(2, RoundingMode.HALF_UP).doubleValue();
		item.setCtrlTotal(tempTotal);
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(Class type) {
		// Matches the Caption class exactly; subclasses are not claimed by this converter.
		return Caption.class.equals(type);
	}
	
	/**
	 * Returns the spec listing above a GrpListing or StepCost owner, and null for any other owner.
	 */
	private SpecListing getSpecListing(Caption caption){
		BaseItem owner = (BaseItem) caption.getOwner();
		if (!(owner instanceof GrpListing) && !(owner instanceof StepCost))
			return null;
		return (SpecListing) owner.getOwner();
	}
	
	private void writeCS(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {
		Caption caption = (Caption) obj;
		Project project = (Project)caption.getRoot();
		String costtype = SurveyUtil.getSurveyItemValue(project.getSurvey(),"计价方式");
		boolean isQuotaPriceType = costtype.equals("定额计价");		
		if (caption.isCSFX()) { // 写入CS封面
			//检查小数位数
			int dec = -2;
			// FXGCMC
			writerStr(writer, "FXGCMC", caption.getName());
			
			if(config.isExportListing()){
				// GCZJ
				writerStr(writer, "GCZJ", "0");
			}else{
				int captionDec = project.getProjectParam().getPrecision(caption.getOwner(),"Total");
				// calcCSCaptoinTotal reads the exported flag before writeCostTabFromCaption sets
				// it. So the caption that writes the full cost tab also adds that tab's total to
				// its GCZJ, and later captions add zero.
				double costTabTotal = calcCSCaptoinTotal(context,caption,dec);
				writerDec(writer, "GCZJ", caption.getTotal()+costTabTotal,captionDec);
			}
			
			
			String csqdNodeName = "DECS";
			// From XML2016 on, the item container is DJCS instead of DECS; the cost container and
			// its entries switch likewise below.
			if(config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal()){
				csqdNodeName = "DJCS";
			}
			/**写入 DECS*/
			writer.startNode(csqdNodeName);
			//判断是否导出单项清单
			if(!isQuotaPriceType){
				// 写入清单
				List<Listing> items = caption.getRelatedListing();
				if (items != null && !items.isEmpty()) {
					for(Listing item:items){
						writeObj(context,writer,"QDXM",item);
					}
				}else{
					BidConverterUtil.writeBlankNode4QDXM(writer);
				}
			}else{
				// 写入定额
				writeCSquotas(writer,context,caption);
			}
			writer.endNode();
			
			/**写入 FLCS*/
			String csCostNodeName = "FLCS";
			String csCostSubNodeName = "FLCSJL";
			if(config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal()){
				csCostNodeName = "ZJCS";
				csCostSubNodeName = "ZJCSXM";
			}
			writer.startNode(csCostNodeName);
			writeCostTabFromCaption(writer,context, caption,csCostSubNodeName, dec);
			writer.endNode();
			
			/**写入 QFTJ*/
			writer.startNode("QFTJ");
			writer.endNode();
			/**写入 QFBZ*/
			writer.startNode("QFBZ");
			writer.endNode();
		} else {
			writeFXcaptionInCS(writer,context,caption,isQuotaPriceType);
		}
	}
	
	/**
	 * 从件封面中导出费用参数
	 * @param writer
	 * @param caption
	 * @param nodeName
	 * @param dec
	 */
	private void writeCostTabFromCaption(HierarchicalStreamWriter writer,MarshallingContext context,Caption caption,String nodeName,int dec){
		// A missing flag is treated the same as false, so the first caption in a marshalling
		// context exports the full tab and every later caption gets an empty one.
		Object object = context.get("CS_COSTTAB_EXPORTED");
		if(object != null && object instanceof Boolean){
			boolean exported = (Boolean)object;
			if(!exported){
				exportCSCostTab(writer,context,caption, nodeName,dec);
			}else{
				writeEmptyCostTab(writer,config, nodeName);
			}
		}else{
			exportCSCostTab(writer,context,caption, nodeName, dec);
		}
	}
	
	private void exportCSCostTab(HierarchicalStreamWriter writer,MarshallingContext context,Caption caption,String nodeName,int dec){
		writeCSCostTab(writer,getCostTab(caption),exptOpt, config, nodeName,dec);
		// Set after writing, so a calculation made before this call still sees the tab as not yet
		// exported.
		context.put("CS_COSTTAB_EXPORTED", true);
	}
	
	/***写入定额数据**/
	private void writeCSquotas(HierarchicalStreamWriter writer,MarshallingContext context,Caption caption){
		//判断是否导出
		BidProjectCtrl ctrl = BidProjectHelper.bidprojectCtrl;
		if(ctrl.isExportQuota()){
			List<Quota> quotas = caption.getRelatedQuotaChildren();
			if (!CollectionUtil.isEmpty(quotas)){
				for(Quota quota:quotas){
					writeObj(context,writer,"DEXM",quota);
				}
			}else{
				BidConverterUtil.writeBlankNode4DEXM(writer);
			}
		}else{
			BidConverterUtil.writeBlankNode4DEXM(writer);
		}
	}
	
	@Override
	protected void writeEmptyCostTab(HierarchicalStreamWriter writer, ConvertConfig config,String nodeName){
		writer.startNode(nodeName);
		// Types up to and including XML2016 use the older blank attribute set; only later types
		// use the 16 blank-attribute writer.
		if(config.getXmlType().ordinal() <= XML_TYPE.XML2016.ordinal()){
			BidConverterUtil.writeBlankAttr4FY(writer);
		}else{
			BidConverterUtil.writeBlankAttr16Guid4FY(writer);
		}
		writer.endNode();
	}
	
	/***写入CS造价中的FX封面信息**/
	private void writeFXcaptionInCS(HierarchicalStreamWriter writer,MarshallingContext context,Caption caption,boolean isQuotaPriceType){
		//检查小数位数
		int dec = -2;
		// FXGCMC
		writerStr(writer, "FXGCMC", caption.getName());
		
		if(config.isExportListing()){
			// GCZJ
			writerStr(writer, "GCZJ", "0");
		}else{
			Project project = (Project)caption.getRoot();
			int captionDec = project.getProjectParam().getPrecision(caption.getOwner(),"Total");
			// An FX caption inside a CS export reports its proportional share of the CS cost tab
			// instead of its own total.
			writerDec(writer, "GCZJ", getFXcaptionTotalInCS(caption,dec),captionDec);
		}
		

		String csqdNodeName = "DECS";
		if(config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal()){
			csqdNodeName = "DJCS";
		}
		/**写入 DECS*/
		writer.startNode(csqdNodeName);
		//判断是否导出单项清单
		if(!isQuotaPriceType){
			// 写入空的清单
			writeEmptyQDXM(writer);
		}else{
			// 写入空的定额
			writeEmptyDEXM(writer);
		}
		writer.endNode();
		
		/**写入 FLCS*/
		String csCostNodeName = "FLCS";
		String csCostSubNodeName = "FLCSJL";
		if(config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal()){
			csCostNodeName = "ZJCS";
			csCostSubNodeName = "ZJCSXM";
		}
		writer.startNode(csCostNodeName);
		// The full cost tab is still exported here when no caption before this one has written it.
		writeCostTabFromCaption(writer,context, caption,csCostSubNodeName, dec);
		writer.endNode();
		
		/**写入 QFTJ*/
		writer.startNode("QFTJ");
		writer.endNode();
		/**写入 QFBZ*/
		writer.startNode("QFBZ");
		writer.endNode();
	}

	private CostTab getCostTab(Caption caption) {
		// A GrpListing owner resolves to the sibling "CS" step cost's tab, a StepCost owner to its
		// own tab, and any other owner to null.
		BaseItem owner = (BaseItem) caption.getOwner();
		CostTab costTab = null;
		if (owner instanceof GrpListing)
			costTab = getStepCostCostTab(caption);
		else if (owner instanceof StepCost)
			costTab = ((StepCost) owner).getCostTab();
		return costTab;
	}
	
	private CostTab getStepCostCostTab(Caption caption){
		BaseItem owner = (BaseItem) caption.getOwner();
		if (owner instanceof GrpListing) {
			SpecListing spec = (SpecListing) ((GrpListing) owner).getOwner();
			// The "CS" child of the spec listing is looked up by name and cast to StepCost.
			StepCost stepCost = (StepCost) spec.getObjectByName("CS");
			return stepCost.getCostTab();
		}
		return null;
	}
	
	/**
	 * 统计清单封面中的造价
	 * @param caption
	 * @param dec
	 * @return
	 */
	private double getFXcaptionTotalInCS(Caption caption,int dec){
		// Each CalcCostItem child's total is multiplied by the caption's ratio and rounded with
		// dec before summing; other children are ignored. For example, with a ratio of 0.25 and
		// item totals 400 and 200, the sum is 100 + 50 = 150, before rounding. A missing or
		// childless tab gives 0.
		CostTab costTab = getStepCostCostTab(caption);
		double costTabTotal = 0;
		if (costTab != null) {
			List<BaseItem> children = costTab.getChildren();
			if(!CollectionUtil.isEmpty(children)){
				for (BaseItem item : children) {
					if (item instanceof CalcCostItem) {
						costTabTotal += FuncMath.roundFloatTo(((CalcCostItem) item).getTotal() * getRatio(caption), dec);
					}
				}
			}else{
				return costTabTotal;
			}
		}else{
			return costTabTotal;
		}
		return costTabTotal;
	}

	/**
	 * cs封面下并未包括FX封面
	 * @param context
	 * @param caption
	 * @return
	 */
	private double calcCSCaptoinTotal(MarshallingContext context,Caption caption,int dec){
		
		BaseItem owner = (BaseItem) caption.getOwner();
		// Only a StepCost owner with a non-empty cost tab contributes; every other case gives 0.
		if (!(owner instanceof StepCost))
			return 0;
		StepCost stepCost = (StepCost) owner;
		CostTab costTab = stepCost.getCostTab();
		if(costTab== null || !costTab.hasChildren())return 0;
		
		Object object = context.get("CS_COSTTAB_EXPORTED");
		if(object != null && object instanceof Boolean){
			boolean exported = (Boolean)object;
			if(!exported){
				// The tab total counts only while the tab has not yet been exported in this
				// context, so it is included in a single caption's GCZJ.
				return costTab.getTotal();
			}else{
				return 0;
			}
		}else{
			return costTab.getTotal();
		}
	}
	
	/**
	 * Returns the caption's share of its CostItem owner's "ALL" value. For example, a caption
	 * total of 300 against an "ALL" of 1200 gives 0.25. The result is 0 when the owner is not a
	 * CostItem or when "ALL" is null or zero.
	 */
	private double getRatio(Caption caption) {
		BaseItem owner = (BaseItem) caption.getOwner();
		if (owner instanceof CostItem) {
			CostItem costItem = (CostItem) owner;
			Double fxHj = costItem.getValueByName("ALL");
			if(fxHj == null){
				return 0;
			}
			if (!NumberUtil.doubleIsZero(fxHj)) {
				return caption.getTotal() / fxHj;
			}
		}
		return 0;
	}

	@Override
	protected String[] getProperties() {
		return null;
	}
}
