/*
 * Turns a section (caption) element of the bid XML into a Caption in the project's item-list tree,
 * then reads the section's children into a grouped item list or a step-cost owner. unmarshal finds
 * the owner from the SpecListing and business type stored in the unmarshalling context, so both
 * entries must be set before this converter runs. The business type "FX" sends the children to
 * readGrpListing, and any other type sends them to readStepCost. Item and quota children go back
 * to XStream through convertAnother, and each converted item's total is added to the caption
 * total. Lump-sum measure rows go through readCostTabCtrlPrice, which merges rows that share a
 * code and rate and puts the rest in sibling entries.
 */
package com.drametia.mole.bid.xml.converter17;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.bid.xml.base.XMLCaptionConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.List;

public class BidPrintCaptionConverter17 extends XMLCaptionConverter {

	public BidPrintCaptionConverter17(ConvertConfig config) {
		super(config);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		// A section with no name and a missing or zero total is skipped before anything is added
		// to the project. A non-numeric total makes Double.valueOf throw NumberFormatException.
		String name = reader.getAttribute("FBGCMC");//分部工程名称
		String hj = reader.getAttribute("FBGCFHJ");//分部工程费合计
		//名称为空且合计为空或为0,返回null
		if(StringUtil.isStringEmptyOrNull(name) &&
				(StringUtil.isStringEmptyOrNull(hj) ||  Double.valueOf(hj) == 0d)){
			return null;
		}
		// Both entries are put into the context by the caller; if either is missing, the element
		// is dropped and nothing is created.
		SpecListing specListing = (SpecListing) context.get("SPECLISTING_PROJECT");
		String businessType = (String) context.get("BUSINESS_TYPE");
		if(specListing == null || StringUtil.isStringEmptyOrNull(businessType)) return null;
		Listing listing = null;
        // The business type string is also the name of the owning object inside the SpecListing,
        // and the new caption is added under that owner.
        BaseItem owner = (BaseItem) specListing.getObjectByName(businessType);
        Caption caption = BidProjectHelper.bidprojectCtrl.addCaption(name, owner);
        // Under quota-based pricing a default item list is created up front so quota rows have a
        // parent. Otherwise listing stays null and is created on the first DEZM child.
        if(CostItemUtil.isQuotaPricingType(specListing)) {
        	listing = BidProjectHelper.bidprojectCtrl.addDefaultListing(owner, caption);
        }
		if("FX".equals(businessType)){
			return readGrpListing(reader, specListing, context, caption, listing);
		} else {
			return readStepCost(reader, context, caption, listing);
		}
	}
	
	/**
	 * 读栏目分项内容
	 * @param reader
	 * @param specListing
	 * @param context
	 * @param caption
	 * @param listing
	 * @return
	 */
	@Override
	protected GrpListing readGrpListing(HierarchicalStreamReader reader, SpecListing specListing,
			UnmarshallingContext context, Caption caption, Listing listing) {
		GrpListing grplisting = null;
		// Returns null unless the caption's owner is a GrpListing, so the FX path of unmarshal
		// yields null for any other owner.
		if(caption==null || !(caption.getOwner() instanceof GrpListing)){
			return grplisting;
		}
		grplisting = (GrpListing)caption.getOwner();
		String nodeName = "";
		while(reader.hasMoreChildren()){
			reader.moveDown();
			nodeName = reader.getNodeName();//"QDXM":清单子项
			if("QDXM".equals(nodeName)){
				Listing newlist = (Listing) context.convertAnother(grplisting, Listing.class);
				if(newlist!=null){
					// The caption total is re-rounded with roundFloatTo(…, 0) after every item, so
					// it ends as the running rounded sum of all converted item totals.
					double total = FuncMath.roundFloatTo(caption.getTotal()+newlist.getTotal(),0);
					caption.setTotal(total);
				}
			}
			else if("DEZM".equals(nodeName)){ //定额子目
				// The default list is created once and then reused for every later DEZM child of
				// this section.
				if(listing == null)
					listing = BidProjectHelper.bidprojectCtrl.addDefaultListing(grplisting, caption);
				if(listing != null) context.convertAnother(listing, Quota.class);
			}
			else if("QFTJ".equals(nodeName)) { //只在第一个栏目下读取
				// Fee-condition data is read into the SpecListing, so only the caption at index 0
				// of the group reads it; later sections skip the node.
				int indexOf = grplisting.indexOf(caption);
				if(indexOf == 0) readQFTJNode(reader, specListing);
			}
			// Every moveDown is matched here, including for unrecognised node names, so the reader
			// stays positioned for the next sibling.
			reader.moveUp();
		}
		return grplisting;
	}
	
	/**
	 * 读取单价措施
	 * @param reader
	 * @param context
	 * @param caption
	 * @param listing
	 * @return
	 */
	@Override
	protected StepCost readStepCost(HierarchicalStreamReader reader,
			UnmarshallingContext context, Caption caption, Listing listing) {
		StepCost stepcost = null;
		// Only a caption owned by a StepCost is filled. Otherwise stepcost stays null, the
		// children are not read, and null is returned.
		if(caption!=null && caption.getOwner() instanceof StepCost){
			stepcost = (StepCost)caption.getOwner();
			CostTab csCostTab = stepcost.getCostTab();
			String nodeName = "";
			while(reader.hasMoreChildren()){
				reader.moveDown();
				nodeName = reader.getNodeName();//"DJCS": 单价措施定额
				// Unit-price measures hold item and quota nodes one level deeper and are handled
				// like the grouped-list path.
				if("DJCS".equals(nodeName)){ //单价措施
					while(reader.hasMoreChildren()){
						reader.moveDown();
						nodeName = reader.getNodeName();
						if("QDXM".equals(nodeName)){
							Listing newlist = (Listing) context.convertAnother(stepcost, Listing.class);
							if(newlist!=null){
								double total = FuncMath.roundFloatTo(caption.getTotal()+newlist.getTotal(), 0);
								caption.setTotal(total);
							}
						}
						else if("DEZM".equals(nodeName)){ //定额子目
							if(listing == null)
								listing = BidProjectHelper.bidprojectCtrl.addDefaultListing(stepcost, caption);
							if(listing != null) context.convertAnother(listing, Quota.class);
						}
						reader.moveUp();
					}
				}
				else if("ZJCS".equals(nodeName)){ //总价措施
					// Each ZJCS child is one lump-sum row. The cost-tab total is recomputed after
					// every row as the rounded sum of all FlatCalcCostItem totals, so after the
					// last row it covers all of them; for example, rows of 300 and 120.6 are
					// summed to 420.6 before rounding.
					while(reader.hasMoreChildren()) {
						reader.moveDown();
						readCostTabCtrlPrice(csCostTab, reader);
						List<BaseItem> items = csCostTab.getChildren();
						double total = 0.0d;
						for(BaseItem item : items){
							if(item instanceof FlatCalcCostItem){
								FlatCalcCostItem costItem = (FlatCalcCostItem) item;
								total = total + costItem.getTotal();
							}
						}
						csCostTab.setTotal(FuncMath.roundFloatTo(total,0));
						reader.moveUp();
					}
				}
				reader.moveUp();
			}
		}
		// stepcost is non-null only when caption was checked non-null above. A caption left with
		// no related children and no name is removed from the step cost.
		if(stepcost != null && caption.getRelatedChildrenSize()==0
				&& StringUtil.isStringEmptyOrNull(caption.getName()) ){
			stepcost.delete(caption);
		}
		return stepcost;
	}
	
	@Override
	protected void readCostTabCtrlPrice(CostTab csCostTab,HierarchicalStreamReader reader) {
		// A row without XMMC is ignored: no item is created or merged, and the extension hook is
		// not called.
		String xmmc = readStrValue(reader, "XMMC");//项目名称
		if(StringUtil.isStringEmptyOrNull(xmmc)) return ;
		// The name is mapped to a code through impOpt, and rows are matched on that code rather
		// than on the name.
		String code = this.impOpt.code2Name(xmmc);
		int index = csCostTab.getItemIndexByCode(code);
		FlatCalcCostItem item = null;
		// For a new code the rate is 0 when both JE and FL are zero, 100 when FL is zero but JE is
		// not, and otherwise FL. For example, FL 0 with JE 80 gives rate 100 and total 80.
		if(index<0) {
			item = createFlat(reader,code);
			double readJE = readDecValue(reader, "JE");
			double fl = readDecValue(reader, "FL");//取费率
			if(NumberUtil.doubleIsZero(readJE) && fl == 0) {
				item.setRate(fl);
			} else {
				item.setRate(fl==0?100.00d:fl);
			}
			item.setTotal(readJE);
			csCostTab.add(item);
		} else {
			item = (FlatCalcCostItem) csCostTab.getItem(index);
			//判断费率，相同则合并，不相同则新建平级节点
			double fl = readDecValue(reader, "FL");//取费率
			double readJE = readDecValue(reader, "JE");
			// The incoming rate is normalised the same way as for a new row before the comparison,
			// so FL 0 with a nonzero JE compares as 100.
			if(fl == 0d && !NumberUtil.doubleIsZero(readJE)) fl = 100.0d;
			
			// The rate is compared with the first item carrying this code. If it differs (say 2.5
			// against 3), the row goes to createCSCost, and this method returns without calling
			// readCostTabExtendField.
			if(item.getRate() != fl) {
				createCSCost(csCostTab,reader,code,fl);
				return;
			}
			// Same code and rate: JSJC is added to the base and JE to the total. For example, base
			// 1000 and total 25 plus a row with 500 and 12.5 give 1500 and 37.5.
			item.getBase().setValue(item.getBase().getValue() + readDecValue(reader, "JSJC"));//计算基础
			item.setTotal(item.getTotal() + readJE);
		}

		readCostTabExtendField(reader,item);
	}

	/**
	 * Empty hook called after a row is created or merged on the main path, so subclasses can read
	 * extra fields into the item.
	 */
	protected void readCostTabExtendField(HierarchicalStreamReader reader,FlatCalcCostItem item) {
	}

	/**
	 * Looks for an item with the same code and the given rate. Every tab child is cast to
	 * FlatCalcCostItem, so a child of another type throws ClassCastException.
	 */
	private void createCSCost(CostTab csCostTab,HierarchicalStreamReader reader,String code,double fl) {
		FlatCalcCostItem item = null;
		//查看是否存在费率相等的节点
		for(int i=0;i<csCostTab.subSize();i++) {
			FlatCalcCostItem flat = (FlatCalcCostItem) csCostTab.getItem(i);
			if(code != null && code.equals(flat.getCode())) {
				if(flat.getRate() != fl) continue;
				item = flat;
				break;
			}
		}
		if(item == null) {
			item = createFlat(reader,code);
			double readJE = readDecValue(reader, "JE");
			item.setRate(fl);
			item.setTotal(readJE);
			csCostTab.add(item);
		}else {
			// Unlike the merge in readCostTabCtrlPrice, the base here is replaced by this row's
			// JSJC, while JE is still added to the total.
			item.getBase().setValue(readDecValue(reader, "JSJC"));//计算基础
			double readJE = readDecValue(reader, "JE");
			item.setTotal(item.getTotal() + readJE);
		}
	}
	
	/**
	 * Builds an item that is not yet added to any tab; name and serial number are set only when
	 * the XML values are non-null.
	 */
	private FlatCalcCostItem createFlat(HierarchicalStreamReader reader,String code) {
		FlatCalcCostItem item = new FlatCalcCostItem();
		String strReadName = readStrValue(reader, "XMMC");
		if(strReadName != null) item.setName(strReadName);
		String strReadSno = readStrValue(reader, "XH");
		if(strReadSno != null) item.setSno(strReadSno);
		item.setCode(code);
		item.getBase().setValue(readDecValue(reader, "JSJC"));//计算基础
		return item;
	}

	@Override
	public boolean canConvert(Class type) {
		return super.canConvert(type);
	}
}
