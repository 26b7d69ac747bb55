/*
 * Writes a component quota to the bid XML and reads a quota element back into the project. marshal
 * writes the header fields, then the consumption list (DEXHL) and the unit-price breakdown
 * (ZHDJZC); config switches decide whether real amounts or zeros are written. When the cost tab is
 * in A mode, marshal first rebuilds the breakdown from the tab's level-1 items plus generated
 * labour, material, machinery and total rows. The total row's expression sums every row before it.
 * unmarshal creates a Quota, strips adjustment markers from the code and guesses the specialty
 * from an eight-digit code. It then loads the definition and generates the quota's contents
 * through the quota services.
 */
package com.drametia.mole.bid.xml.converter17;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.listing.StoneAdjustDealer;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.service.inf.IGjService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.mole.bid.converter.BidAbstractConverter;
import com.drametia.mole.bid.converter17.BidConverterUtil17;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;

public class BidPrintComponentQuotaConverter17 extends BidAbstractConverter
		implements Converter {
	protected static final String SEPARATE_STRING = "//";
	// 定额编号中换算标记，编号从此处截断
	protected static final String[] QUOTA_ADJUST_CODE = new String[] {
		"换", "T"};
	
	/**
	 * Export switches read by marshal; unmarshal does not use them.
	 */
	private ConvertConfig config;
	
	public BidPrintComponentQuotaConverter17(ConvertConfig config) {
		this.config = config;
	}
	
	@Override
	protected String[] getProperties() {
		return null;
	}

	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		ComponentQuota quota = (ComponentQuota) source;
		boolean isExportListing = config.isExportListing();
		// The same precision argument is used for every amount written here and for rounding the
		// generated A-mode rows; FL uses 3 instead.
		int dec = -2;
		String dispCode = quota.getDispCode();
		// A missing display code is written as an empty DEBH, not left out.
		if(dispCode == null) dispCode="";
		String code = dispCode;
		writerStr(writer, "DEBH", code);//定额编号
		if(config.isExportNameWithTag()){
			writerStr(writer, "XMMC", quota.getName());
		}else{
			writerStr(writer, "XMMC", quota.getDispName());
		}
		writerStr(writer, "JLDW", quota.getCalcUnit());//计量单位
		writerDec(writer, "GCSL", quota.getQty(), dec);//工程数量
		
		// Listing exports, and exports without quota codes, write fixed zeros and blanks for every
		// price field, whatever the quota holds.
		if(isExportListing || !config.isWithQuotaCode()){
			writerStr(writer, "ZHDJ","0");
			writerStr(writer, "HJ","0");
			writerStr(writer, "JSGD","");
			writerStr(writer, "HSJL","");
			writerStr(writer, "RGF","0");
			writerStr(writer, "CLF","0");
			writerStr(writer, "SBF","0");
			writerStr(writer, "JXF","0");
			writerStr(writer, "ZHF","0");
			writerStr(writer, "QGF","0");
			writerStr(writer, "LR","0");
			writerStr(writer, "GF","0");
			writerStr(writer, "SJ","0");
		}else{
			writerDec(writer, "ZHDJ", quota.getPrice(), dec);
			writerDec(writer, "HJ", quota.getTotal(), dec);
			writerStr(writer, "JSGD", "");
			writerStr(writer, "HSJL", "");
			ValueSet vs = quota.getPriceValueSet();
			// With a null or empty price value set, RGF through SJ are not written at all; only
			// ZHDJ, HJ, JSGD and HSJL are written.
			if(vs != null && vs.count() != 0) {
				writerDec(writer, "RGF", ValueSetUtil.getValue("YZCRGF", vs), dec);
				writerDec(writer, "CLF", ValueSetUtil.getValue("YZCCLF", vs), dec);
				writerDec(writer, "SBF", ValueSetUtil.getValue("SBF", vs), dec);
				writerDec(writer, "JXF", ValueSetUtil.getValue("YZCJXF", vs), dec);
				writerDec(writer, "ZHF", ValueSetUtil.getValue("YZCZHF", vs), dec);
				
				// QGF, LR, GF and SJ are taken from the value set only for a quota whose owner is
				// a Listing; other quotas get zeros.
				if( quota.getOwner() instanceof Listing){
					writerDecStr(writer, "QGF", StringUtil.formatDecimalByDef(
							ValueSetUtil.getValue("QGF", vs)));
					writerDecStr(writer, "LR", StringUtil.formatDecimalByDef(
							ValueSetUtil.getValue("LR", vs)));
					writerDecStr(writer, "GF", StringUtil.formatDecimalByDef(
							ValueSetUtil.getValue("GF", vs)));
					writerDecStr(writer, "SJ", StringUtil.formatDecimalByDef(
							ValueSetUtil.getValue("SJ", vs)));
				}
				else{
					writerStr(writer, "QGF", "0");
					writerStr(writer, "LR", "0");
					writerStr(writer, "GF", "0");
					writerStr(writer, "SJ", "0");
				}
			}
		}
		
		
		List<BaseItem> contents = quota.getChildItemByClass(new Class[]{Content.class});
		// With no contents, or with quota codes excluded, BidConverterUtil17 writes a blank DEXHL
		// node instead of the XHL list.
		if(CollectionUtil.isEmpty(contents) || !config.isWithQuotaCode()){
			BidConverterUtil17.writeBlankNode4DEXHL(writer);
		}
		else{
			writer.startNode("DEXHL");
			for(BaseItem item : contents){
				writeObj(context, writer, "XHL", item);
			}
			writer.endNode();
		}
		CostTab costtab = quota.getCostTab();
		// An absent or empty cost tab ends marshal here, after a blank ZHDJZC is written.
		if(costtab == null || costtab.hasChildren() == false){
			BidConverterUtil17.writeBlankNode4ZHDJZC(writer);
			return ;
		}
		
		List<BaseItem> items = costtab.getChildren();
		// In A mode the written rows are a new list built by addRCJitem, not the tab's own
		// children. With quota codes excluded, a blank ZHDJZC is written even when rows exist.
		if(costtab.isAMode()){
			items = addRCJitem(items , quota , dec);
		}
		
		if(CollectionUtil.isEmpty(items) || !config.isWithQuotaCode()){
			BidConverterUtil17.writeBlankNode4ZHDJZC(writer);
		}
		else{
			writer.startNode("ZHDJZC");
			writerStr(writer, "BZ", "");
			int xh = 0;
			for(BaseItem item : items){
				// Rows that are not CalcCostItem are skipped and do not advance the XH counter.
				if(!(item instanceof CalcCostItem)) continue;
				CalcCostItem costitem = (CalcCostItem)item;
				writer.startNode("FYXM");
				// In A mode XH is the row's position among the written rows (1, 2, 3…); otherwise
				// it is the item's own serial number.
				writerStr(writer, "XH", costtab.isAMode() ? String.valueOf(++xh) : costitem.getSno());
				if("机械费".equals(costitem.getName())){
					writerStr(writer, "XMMC", "施工机械使用费");
				}
				else{
					writerStr(writer, "XMMC", costitem.getName());
				}
				if(isExportListing){
					// A rate of 100 (within 1e-7) is written as FL 0 with the bare base
					// expression. Any other rate is written with 3 decimals, and JSBF comes from
					// getJSBF, so rate 12.5 on base RGF gives JSBF [RGF]*费率.
					if(Math.abs(costitem.getRate()-100)<0.0000001){
						writerStr(writer, "FL", "0");
						writerStr(writer, "JSBF",costitem.getBaseExpression());
					}
					else{
						writerDec(writer, "FL",costitem.getRate(), 3);
						writerStr(writer, "JSBF", getJSBF( costitem, costtab.isAMode()));
					}
					// Listing exports keep the rate and basis but always write JE as 0.
					writerStr(writer, "JE","0");
				}
				else{
					if(Math.abs(costitem.getRate()-100)<0.0000001){
						writerStr(writer, "FL", "0");
						writerStr(writer, "JSBF",costitem.getBaseExpression());
					}
					else{
						writerDec(writer, "FL",costitem.getRate(), 3);
						writerStr(writer, "JSBF", getJSBF( costitem, costtab.isAMode()));
					}
					writerDec(writer, "JE",costitem.getTotal(),dec);
				}
				writerStr(writer, "AQWMF", "0");
				writer.endNode();
			}
			writer.endNode();
		}
		
	}
	
	/**
	 * An empty base gives an empty string. In A mode, the row named 综合单价 returns its expression
	 * unchanged (for example 1+2+3). Every other row is wrapped, so base RGF becomes [RGF]*费率.
	 */
	private String getJSBF(CalcCostItem item, boolean isAmode){
		String baseExpression = item.getBaseExpression();
		if(StringUtil.isStringEmptyOrNull(baseExpression)){
			 return "";
		 }
		if(isAmode && "综合单价".equals(item.getName())){
			return baseExpression;
		}
		return "[" + baseExpression +"]*费率";
	}
	
	/**
	 * 添加机械费、材料费、人工费、综合单价
	 * @param items
	 * @param quota
	 * @param dec
	 * @return
	 */
	private List<BaseItem> addRCJitem(List<BaseItem> items , ComponentQuota quota , int dec){
		// Each insert at position 0 pushes the earlier ones right. The final order is 人工费, 材料费,
		// 施工机械使用费, then the level-1 items, then 综合单价 appended last. For example, two level-1 items
		// give five rows, the expression 1+2+3+4+5, and 综合单价 as row six.
		List<BaseItem> result = getLevel1Items(items);
		buildRCJitem("施工机械使用费", this.getQuotaValue(quota, "JXF", dec), "", result, 0);
		buildRCJitem("材料费", this.getQuotaValue(quota, "CLF", dec), "", result, 0);
		buildRCJitem("人工费", this.getQuotaValue(quota, "RGF", dec), "", result, 0);
		// The expression is built after the three inserts so that it counts them; the amount of
		// the 综合单价 row is quota.getPrice().
		String expr = this.getExpr(result);
		buildRCJitem("综合单价", quota.getPrice(), expr, result, -1);
		// Only the rows added here get numbers; the level-1 items keep theirs, and XH is written by
		// position in A mode to match the expression.
		reSno(result);
		return result;
	}
	
	/**
	 * 获得第一级费用项
	 * @param items
	 * @return
	 */
	private List<BaseItem> getLevel1Items(List<BaseItem> items){
		// Only FlatCalcCostItem entries at level 1 are kept, so nested rows are dropped; an empty
		// input gives an empty list.
		List<BaseItem> result = new ArrayList<BaseItem>();
		if(CollectionUtil.isEmpty(items)) return result;
		for(BaseItem item : items){
			if(!(item instanceof FlatCalcCostItem)) continue;
			FlatCalcCostItem temp = (FlatCalcCostItem) item;
			if(temp.getLevel() == 1) result.add(item);
		}
		return result;
	}
	
	/**
	 * Reads the flag from the quota's result value set. A missing value gives 0; otherwise the
	 * value is rounded by FuncMath.roundFloatTo with dec.
	 */
	private double getQuotaValue(ComponentQuota quota , String flag , int dec){
		ValueSet resultValueSet = quota.getResultValueSet();
		Double value = resultValueSet.getValue(flag);
		if(value == null) return 0;
		return FuncMath.roundFloatTo(value, dec);
	}
	
	//重排项Sno
	private void reSno(List<BaseItem> items){
		if(CollectionUtil.isEmpty(items)) return;
		// The counter advances for every FlatCalcCostItem, so a blank serial gets the row's
		// position (a blank third row becomes 3), while rows that already have a serial keep it.
		int i = 1;
		for(BaseItem item : items){
			if(!(item instanceof FlatCalcCostItem)) continue;
			FlatCalcCostItem temp = (FlatCalcCostItem) item;
			String sno = String.valueOf(i ++);
			if(StringUtil.isStringEmptyOrNull(temp.getSno())) temp.setSno(sno);
		}
	}
	
	private String getExpr(List<BaseItem> items){
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < items.size(); i++){
			// i + 1 + "+" adds the numbers first and then concatenates, giving 1+, 2+, and so on.
			// Three items give 1+2+3 once the trailing plus is cut, and an empty list gives an
			// empty string.
			builder.append(i + 1 + "+");
		}
		String temp = builder.toString();
		if(temp.endsWith("+")) temp = temp.substring(0, temp.length() -1);
		return temp;
	}
	
	private void buildRCJitem(String name , double total , String expr , List<BaseItem> items , int pos){
		FlatCalcCostItem item = new FlatCalcCostItem();
		item.setName(name);
		// Generated rows have rate 0, so marshal writes them through the branch for rates other
		// than 100.
		item.setRate(0);
		item.setTotal(total);
		item.setBaseExpression(expr);
		// A negative or past-the-end position appends. On an empty list, position 0 also appends,
		// which is the same place.
		if(pos < 0 || pos > items.size() - 1){
			items.add(item);
		}
		else{
			items.add(pos,item);
		}
	}
	
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		// An element with neither a name nor a code yields null, and addQuota is only reached
		// after this check.
		String name = reader.getAttribute("XMMC");// 名称
		String bh = reader.getAttribute("DEBH");// 编号
		// 名称和编号都为空,返回null
		if (StringUtil.isStringEmptyOrNull(name)
				&& StringUtil.isStringEmptyOrNull(bh)) {
			return null;
		}
		Quota quota = BidProjectHelper.bidprojectCtrl.addQuota();
		if (quota == null) {
			return null;
		} 
		String[] codelist = null;
		// codelist stays null when there is no code, which applyQuota treats as nothing to look
		// up.
		if (!StringUtil.isStringEmptyOrNull(bh)) {
			codelist = getFilterCode(bh);
			if (codelist[1] != null && !"".equals(codelist[1])) {
				quota.setCode(codelist[1]);
			}
		}
		else{
			quota.setCode("");
		}
		quota.setCalcUnit(reader.getAttribute("JLDW"));//计量单位
		// The formula ratio is fixed at 1.0, and the quantity is stored as the expression string
		// from GCSL.
		quota.getFormula().setRatio(1.0);
		quota.setQtyExpr(reader.getAttribute("GCSL"));//工程数量
		// 定额名称、换算信息描述
		String quoName = reader.getAttribute("XMMC");
		this.applyQuota(codelist, quoName, quota);//设置定额库及定额内容
		// Set after applyQuota, so the name from the file is the one left on the quota after
		// content generation.
		quota.setName(name);
		return quota;
	}

	/**
	 * Callers pass a non-empty code; null would fail at code.length(). The code is cut at the
	 * first marker found, checking 换 before T. For example, 01010001换 becomes 01010001, which is
	 * eight digits, so its specialty is guessed; A1-1T becomes A1-1 and codelist[0] stays null.
	 */
	protected String[] getFilterCode(String code) {
		if (!StringUtil.isStringEmptyOrNull(code)) {
			int index = 0;
			for (String value : QUOTA_ADJUST_CODE) {
				// index keeps the last indexOf result, so it is -1 after the loop only when no
				// marker was found.
				index = code.indexOf(value);
				if (index > -1)
					break;
			}
			if (index > -1)
				code = code.substring(0, index);
		}
		//定额专业 + 定额编号
		String[] codelist = new String[2];
		if (code.length() == 8) {
			String quotaCode = code.substring(0, 8);
			if (quotaCode.matches("\\d{8}")) {
				// The specialty is guessed only from an all-digit eight-character code, with the
				// flag inverted from the project's is17CostQuota; a blank guess leaves codelist[0]
				// null.
				String spec = QuotaDefSingleton.guessSpecByCode(quotaCode, !BidProjectHelper.
						bidprojectCtrl.getProject().is17CostQuota());
				if (!StringUtil.isStringEmptyOrNull(spec)) {
					codelist[0] = spec;
				}
			}
		}
		codelist[1] = code;
		return codelist;
	}

	@SuppressWarnings("unchecked")
	private void applyQuota(String[] codelist, String name, Quota quota) {
		// qdm starts as an empty model, so with no code it is still non-null and the generation
		// steps below still run.
		QuotaDataModel qdm = new QuotaDataModel();
		if (codelist != null && codelist[1] != null && !"".equals(codelist[1])){
			if (codelist[0] != null) {
				List<AvailableQuotaSpecialty> quotaSpecs = QuotaDefSingleton.getAllQuotaSpecs();
				// Every specialty whose short name matches is queried until one returns a
				// definition. If the last match returns null, qdm is null and nothing below runs.
				for (AvailableQuotaSpecialty quotaSpec : quotaSpecs) {
					if(quotaSpec.getShortName() !=null && quotaSpec.getShortName().equals(codelist[0])){
						IQuotaService quotaService = ServiceFactory.createService(IQuotaService.class);
						String qno = codelist[1].toUpperCase();
						// A trailing L is dropped from the uppercased code before the lookup, and
						// the quota code is updated to match.
						if(qno.endsWith("L")){
							qno = qno.substring(0, qno.length()-1);
							quota.setCode(qno);
						}
						qdm = quotaService.queryQuotaDetail(codelist[0], qno);
						if(qdm != null)
							break;
					}
				}
			} else {
				// Without a guessed specialty no service is queried; the empty model only gets the
				// name 补充定额 and is then applied below.
				qdm.setName("补充定额");
			} 
		}
		
		if (qdm != null) {
			quota.setQuotaDef(qdm.getSpec());
			quota.setWorkCode(qdm.getWorkCode());
			IGjService gjService = ServiceFactory.createService(IGjService.class);
			// The use-first flag is on only around content generation and stone adjustment, and is
			// switched off afterwards.
			gjService.setUseFirstGJ(true);
			// The second argument is true when the model has no number, as with the empty model
			// used when nothing was queried.
			QuotaContentGenerator.generateQuotaContent(quota, qdm.getNumber() == null);
			StoneAdjustDealer.getInstance().doQuotaStoneTypeChange(quota, false);
			gjService.setUseFirstGJ(false);
		}
		
	}

	public boolean canConvert(Class type) {
		// Exact class match, so subclasses of ComponentQuota are not handled by this converter.
		return ComponentQuota.class.equals(type);
	}

}
