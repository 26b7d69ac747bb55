/*
 * Converts a StepCost to and from the bid XML nodes through XStream. On export it writes the
 * owning SpecListing's name and total, then a section holding either the quotas under each Listing
 * or the Listings themselves, chosen by a survey pricing value. It then writes one row per
 * cost-tab item and two empty trailing nodes. Node names depend on how the configured XML_TYPE
 * compares with XML2016. On import it finds the existing spec listing by name through the shared
 * BidProjectHelper controller, passes listing and quota nodes to other converters, and can copy
 * control prices into the cost tab.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.bid.util.project.BidProjectCtrl;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

public class BidStepCostConverter extends BidAbstractConverter implements Converter{
	private ConvertConfig config;
	/**
	 * Fee-name options are looked up once by rule name: exptOpt names cost items on export, and
	 * impOpt maps imported names back to item codes.
	 */
	private Option exptOpt, impOpt;
	
	public BidStepCostConverter(ConvertConfig config){
		this.config = config;
        exptOpt = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("P2G_UnitProjectCSCostTab");
        impOpt = BidProjectHelper.getGuidRuleOptions(config).getOptionByName("G2P_UnitProjectCSCostTab");
	}
	
	@Override
	protected String[] getProperties() {
		return null;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		StepCost stepcost = (StepCost)source;
		// The owner must be a SpecListing; its name, not the step cost's, is written as the
		// header.
		SpecListing speclisting = (SpecListing)stepcost.getOwner();
		int dec = -2;
		writerStr(writer, "FXGCMC", speclisting.getName());
		// When only listings are exported, every amount in this converter is written as the
		// literal 0 instead of a computed total.
		if(config.isExportListing()) {
			writerStr(writer, "GCZJ", "0");
		}else {
			writerDec(writer, "GCZJ", stepcost.getTotal(),dec);
		}
		String csqdNodeName = "DECS";
		// Formats at or after XML2016 in the enum order use the newer node names and earlier
		// formats keep the old ones; the cost section below follows the same rule.
		if(config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal()){
			csqdNodeName = "DJCS";
		}
		writer.startNode(csqdNodeName);
		String costtype = SurveyUtil.getSurveyItemValue(((Project)stepcost.getRoot()).getSurvey(), "\u8ba1\u4ef7\u65b9\u5f0f");
		// quota pricing exports the quotas below each listing, otherwise the listings themselves
		if(costtype.equals("\u5b9a\u989d\u8ba1\u4ef7")){
			List<BaseItem> items = stepcost.getChildren();
			BidProjectCtrl ctrl = BidProjectHelper.bidprojectCtrl;
			// A blank quota node is written in three cases: the step cost has no children, quota
			// export is off in the controller, or no Listing child has any children.
			if(items != null && !items.isEmpty()){
				if(ctrl.isExportQuota()){
					boolean hasQuota = false;
					for(BaseItem item : items){
						if(item instanceof Listing){
							List<BaseItem> qitems = ((Listing)item).getChildren();
							if(qitems != null && !qitems.isEmpty()){
								hasQuota = true;
								for(BaseItem qitem : qitems){
									// Every child of a listing is cast to Quota, so any other
									// child type fails here; children of the step cost that are
									// not Listings are skipped.
									writeObj(context, writer, "DEXM", (Quota)qitem);
								}
							}
						}
					}
					if(!hasQuota){
						BidConverterUtil.writeBlankNode4DEXM(writer);
					}
				}else{
					BidConverterUtil.writeBlankNode4DEXM(writer);
				}
			}else{
				BidConverterUtil.writeBlankNode4DEXM(writer);
			}
		}else{
			List<BaseItem> items = stepcost.getChildren();
			// Unlike the quota branch, if children exist but none is a Listing, no blank node is
			// written and the section stays empty.
			if(items != null && !items.isEmpty()){
				for(BaseItem item : items){
					if(item instanceof Listing){
						writeObj(context, writer, "QDXM", (Listing)item);
					}
				}
			}else{
				BidConverterUtil.writeBlankNode4QDXM(writer);
			}
		}
		writer.endNode();
		String csCostNodeName = "FLCS";
		String csCostSubNodeName = "FLCSJL";
		if(config.getXmlType().ordinal() >= XML_TYPE.XML2016.ordinal()){
			csCostNodeName = "ZJCS";
			csCostSubNodeName = "ZJCSXM";
		}
		writer.startNode(csCostNodeName);
		writeCSCostItemValue(writer, csCostSubNodeName, stepcost.getCostTab(), dec);
		writer.endNode();
		// These two nodes are always written empty.
		writer.startNode("QFTJ"); writer.endNode();
		writer.startNode("QFBZ"); writer.endNode();
	}
	
	/**
	 * Writes one row per cost-tab item, and each item must be a CalcCostItem or the cast fails. A
	 * null tab, or a tab with no items, gets a single blank row from BidConverterUtil instead.
	 */
	private void writeCSCostItemValue(HierarchicalStreamWriter writer, String nodeName, CostTab costtab, int dec) {
		if(costtab != null){
			List<BaseItem> items = costtab.getChildren();
			if(items != null && !items.isEmpty()){
				for(BaseItem item : items){
					CalcCostItem costitem = (CalcCostItem)item;
					writer.startNode(nodeName);
					writerStr(writer, "XH", costitem.getSno());
					writerStr(writer, "XMMC", getFeeName(config, exptOpt, costitem));
					writeCsJSJC(writer, config, costitem, dec);
					if(config.isExportListing()) {
						writerStr(writer, "FL", "0");
						writerStr(writer, "JE", "0");
					}else{
						writerDec(writer, "FL", costitem.getRate(),3);
						writerDec(writer, "JE", costitem.getTotal(),dec);
					}
					writer.endNode();
				}
			}else{
				BidConverterUtil.writeBlankNode4FLCSJL(writer, config);
			}
		}else{
			BidConverterUtil.writeBlankNode4FLCSJL(writer, config);
		}
	}
	
	/**
	 * XML2016 and earlier formats put the base expression text in JSJC. Later formats move the
	 * expression to JSS and put the numeric base value in JSJC. For example, an XML2016 row gets
	 * only JSJC, holding the expression string.
	 */
	protected void writeCsJSJC(HierarchicalStreamWriter writer, ConvertConfig config, CalcCostItem costitem, int dec){
		if(config.getXmlType().ordinal() <= XML_TYPE.XML2016.ordinal()){
			writerStr(writer, "JSJC",  costitem.getBaseExpression());
		}else{
			writerStr(writer, "JSS",  costitem.getBaseExpression());
			writerDec(writer, "JSJC",  costitem.getBaseValue(),dec);
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String name = reader.getAttribute("FXGCMC");
		// A missing or empty name attribute returns null without reading any child nodes.
		if(name != null && !"".equals(name)){
			SpecListing speclisting = BidProjectHelper.bidprojectCtrl.getSpecListing(BidProjectHelper.bidprojectCtrl.stepindex, 
					name, "CS");
			return readStepCost(reader, context, speclisting);
		}
		return null;
	}
	
	private StepCost readStepCost(HierarchicalStreamReader reader, UnmarshallingContext context, SpecListing speclisting){
		StepCost stepcost = null;
		// With no matching spec listing nothing is read and null is returned; otherwise the
		// existing CS step cost is filled in place rather than created.
		if(speclisting != null){
			stepcost = (StepCost) speclisting.getObjectByName("CS");
			CostTab csCostTab =  stepcost.getCostTab();
			String nodeName = "";
			while (reader.hasMoreChildren()) {
				// Each moveDown is paired with a moveUp so the reader returns to the step cost's
				// level; unrecognised nodes are passed over this way.
				reader.moveDown();
				nodeName = reader.getNodeName();
				if("DECS".equals(nodeName) || "DJCS".equals(nodeName)){
					while (reader.hasMoreChildren()) {
						reader.moveDown();
						nodeName = reader.getNodeName();
						if("QDXM".equals(nodeName)){
							// The step cost is passed as the parent object so the listing
							// converter can attach the new listing to it.
							context.convertAnother(stepcost, Listing.class);
						}else if("DEXM".equals(nodeName)){
							// Quotas go to whichever listing the shared controller currently
							// returns; when it returns null, the quota node is skipped.
							Listing listing = BidProjectHelper.bidprojectCtrl.getListing();
							if(listing != null){
								context.convertAnother(listing, Quota.class);
							}
						}
						reader.moveUp();
					}
				}else if("FLCS".equals(nodeName) || "ZJCS".equals(nodeName)){
					// Cost rows are read only when control-price import is on; otherwise this
					// section is passed over.
					if(config.isImportCtrlPrice()){
						while (reader.hasMoreChildren()) {
							reader.moveDown();
							readCostTabCtrlPrice(csCostTab, reader);	
							reader.moveUp();
						}
					}
				}
				reader.moveUp();
			}
		}
	    return stepcost;
	}

	/**
	 * Sets the control total of the cost-tab item whose code matches the row's mapped name. It
	 * returns early and changes nothing when the name is empty, when no item has the mapped code,
	 * or when JE reads as zero, so a zero amount never clears an existing control total. The
	 * matched item must be a FlatCalcCostItem.
	 */
	private void readCostTabCtrlPrice(CostTab csCostTab, HierarchicalStreamReader reader){
		String xmmc = readStrValue(reader, "XMMC");
		if(StringUtil.isStringEmptyOrNull(xmmc)){
			return;
		}
		String code = impOpt.code2Name(xmmc);
		int index = csCostTab.getItemIndexByCode(code);
		if(index < 0){
			return;
		}
		FlatCalcCostItem item = (FlatCalcCostItem)csCostTab.getItem(index);
		double readJE = readDecValue(reader, "JE");
		if(NumberUtil.doubleIsZero(readJE)){
			return;
		}
		item.setCtrlTotal(readJE);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(Class type) {
		// This is an exact class match, so subclasses of StepCost are not handled by this
		// converter.
		return StepCost.class.equals(type);
	}
}
