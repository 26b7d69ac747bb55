/*
 * Turns a measure-cost node into the StepCost held by an existing "CS" spec listing. DJCS children
 * carry listings and quotas, which go to their converters with the StepCost or the controller's
 * current listing as parent. ZJCS children are cost items. They are matched by code against the
 * StepCost's CostTab, either added as new items or given a control total and rate.
 */
package com.drametia.mole.bid.xml.converter17;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.bid.xml.base.XMLStepCostConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public class BidPrintStepCostConverter17 extends XMLStepCostConverter {
	
	public BidPrintStepCostConverter17(ConvertConfig config) {
		super(config);
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String name = reader.getAttribute("FBGCMC");
		String hj = reader.getAttribute("FBGCFHJ");
		if (StringUtil.isStringEmptyOrNull(name)&&StringUtil.isStringEmptyOrNull(hj))
			return null;
		// An existing spec listing is fetched by stepindex, name and "CS". Its total is set from
		// FBGCFHJ, when one is found, before any children are read.
		SpecListing speclisting = BidProjectHelper.bidprojectCtrl.getSpecListing(BidProjectHelper.bidprojectCtrl.stepindex, name, "CS");
		if (speclisting != null)
			speclisting.setTotal(readDecValue(reader,"FBGCFHJ"));
		return readStepCost(reader, context, speclisting);
	}
	
	protected StepCost readStepCost(HierarchicalStreamReader reader, UnmarshallingContext context,SpecListing speclisting){
		 StepCost stepcost = null;
		 if (speclisting!=null) {
			 // When no spec listing was found, null is returned and the node's children are not
			 // read.
			 stepcost = (StepCost) speclisting.getObjectByName("CS");
		 } else
			 return stepcost;
		 // The cost tab is fetched once here and shared by every ZJCS item read below.
		 CostTab csCostTab = stepcost.getCostTab(); 
		 String nodeName = "";
		 while (reader.hasMoreChildren()) {
				reader.moveDown();
				nodeName = reader.getNodeName();
				if ("DJCS".equals(nodeName)) {
					while (reader.hasMoreChildren()){
						reader.moveDown();
						nodeName = reader.getNodeName();
						// A DEZM quota is attached to whatever listing bidprojectCtrl.getListing()
						// returns, so it depends on the QDXM handled before it.
						if ("QDXM".equals(nodeName)) { 
							context.convertAnother(stepcost, Listing.class);
						} else if ("DEZM".equals(nodeName)) {
							Listing listing = BidProjectHelper.bidprojectCtrl.getListing();
							if (listing != null)
								context.convertAnother(listing, Quota.class);
						}
						 reader.moveUp();
					}
				} else if ("ZJCS".equals(nodeName)) {
					while (reader.hasMoreChildren()){
						reader.moveDown();
						readCostTabCtrlPrice(csCostTab, reader);
						reader.moveUp();
					}
				}
				reader.moveUp();
			}
	   return stepcost;
	 }
	 
	 @Override
		protected void readCostTabCtrlPrice(CostTab csCostTab,HierarchicalStreamReader reader){  //读取费用项目
			//先判断是否已有该费用项
		    String xmmc = readStrValue(reader,"XMMC");
		    if (StringUtil.isStringEmptyOrNull(xmmc))
		    	return;
		    // The XMMC name is turned into a code through impOpt, and that code is the lookup key
		    // in the cost tab.
		    String code = impOpt.code2Name(xmmc);
		    int index = csCostTab.getItemIndexByCode(code);
		    FlatCalcCostItem item = null; 
		    // A new item gets only its name, its sequence number and the code "CSXM" plus
		    // config.getFYXMCode(). JE and FL are not read for new items.
		    if (index<0) {
			    item = new FlatCalcCostItem();
			      String strReadName = readStrValue(reader,"XMMC");
			    if (strReadName !=null)
			    	item.setName(strReadName);
			   
			    String strReadSno = readStrValue(reader,"XH");
			    if (strReadSno !=null)
			    	item.setSno(strReadSno);
			    
			    String preCode = getNewItemPreCode(); 
			    item.setCode(preCode + config.getFYXMCode());
			    csCostTab.add(item);
		    } else {
		    	item = (FlatCalcCostItem)csCostTab.getItem(index);
		    	double readJE = readDecValue(reader,"JE");
		    	// A zero amount leaves the existing item unchanged and also skips
		    	// readCostTabExtendField.
		    	if (NumberUtil.doubleIsZero(readJE))
		    		return; //略去金额为0的费用数据
		    	item.setCtrlTotal(readJE);
		    	double fl = readDecValue(reader,"FL"); 
		    	// A rate of 0 is stored as 100. For example, FL=0 gives a rate of 100, while
		    	// FL=3.5 stays 3.5.
		    	item.setRate(fl==0 ? 100 : fl); 	
		    }
		    readCostTabExtendField(reader, item);
	}
	 
	 /**
	  * Subclasses can override this to change the prefix of codes given to new cost items.
	  */
	 protected String getNewItemPreCode() {
		 return "CSXM"; 
	 }

	 /**
	  * Empty hook, called for every item that reaches the end of readCostTabExtendField's caller.
	  * Subclasses can read extra attributes here.
	  */
	 protected void readCostTabExtendField(HierarchicalStreamReader reader,FlatCalcCostItem item){} 
	 
    public boolean canConvert(Class type) {
	    return super.canConvert(type);
	 }
	   
}
