/*
 * Builds the rows of a remark report from a project. For each SpecListing it takes the child items
 * of the type a subclass names, walks their captions, listings and quotas, and emits a
 * RemarkTableModel for each one that carries a remark. Unit-cost projects are grouped by top-level
 * captions and other projects by the selected items themselves; both paths end in genRemarkModels
 * and tag every row with layers naming its section and unit project. The quota-pricing flag
 * decides whether listings or only their quotas become rows, and static switches in
 * SummaryScriptletSource control caption rows.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.mole.reportctrl.model.Layer;
import com.drametia.mole.reportctrl.model.RemarkTableModel;
import com.drametia.mole.reportctrl.scriptlet.SummaryScriptletSource;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractRemarkDataSource 
implements IReportFillData
{

	@Override
	public Collection<?> getDSCollection(Object data, ReportConfig reportConfig) {
		// A non-Project gives null, while a project without SpecListings gives an empty list.
		if(!(data instanceof Project))return null;
		Project prj=(Project)data;	
		List<RemarkTableModel> list=new ArrayList<RemarkTableModel>();
		fillRemarkList(prj,list);
		return list;
	}
	
	/**
	 * Subclasses return the class of SpecListing children to export; on both paths, items not of
	 * this class are skipped.
	 */
	protected abstract Class<?> getFilterType() ;
	
	private void fillRemarkList(Project prj,List<RemarkTableModel> list){
		  
		Class[] types = {SpecListing.class};
		List<SpecListing> seltListing =TypeCastUtil.filterAndCastToType(prj.getChildItemByClass(types, types),SpecListing.class);
		if(CollectionUtil.isEmpty(seltListing)) return ;
		Class<?> selectClass = getFilterType();
		boolean isQuotaPrice=prj.isQuotaPricingType();
		
		//备注导出项要有所区分，如果是UC 类型 ， 要逐章导出 ，否则按照查勘导出
		if(prj.isUnitCost()){
			fillRemarkListByUnitCost(list,seltListing,selectClass,isQuotaPrice);	 
		}else{
			fillRemarkListBySpecCost(list,seltListing,selectClass,isQuotaPrice);
		}
	}


	//查勘结果按顺导出
	private void fillRemarkListBySpecCost(List<RemarkTableModel> list,
			List<SpecListing> seltListing, Class<?> selectClass, boolean isQuotaPrice) {
		
		for(SpecListing spec:seltListing){
			if (!spec.hasChildren()) continue;
			List<BaseItem> itemsByClass = spec.getChildren() ;
			for(BaseItem item: itemsByClass){
				// Each matching child goes through addRemarkItemForm, which also drops items the
				// report filter excludes.
				if( selectClass.isInstance(item)){
					addRemarkItemForm(item, list, isQuotaPrice);
				}
			}
		}
	}


	private void fillRemarkListByUnitCost(List<RemarkTableModel> list,
			List<SpecListing> seltListing, Class<?> selectClass, boolean isQuotaPrice) {
		// 先收集每个章节
		List<Caption> level0Caps = new ArrayList<Caption>();
		for (SpecListing spec : seltListing) {
			List<BaseItem> itemsByClass = spec.getChildren();
			if (CollectionUtil.isEmpty(itemsByClass)) continue;
			 for (BaseItem baseItem : itemsByClass) {
				if (!selectClass.isInstance(baseItem)) continue;
				// Childless selected items are skipped. Of what CalcUtil.getItems returns for the
				// rest, only Caption instances are kept.
				if (!baseItem.hasChildren()) continue;
				// 添加到章节
				List<CostItem> items = CalcUtil.getItems(
						(CostItem) baseItem, 0);
				
				// 需要保留章节排过顺序
				List<BaseItem> baseItems = CollectionUtil.castUp(items, BaseItem.class);
				for (BaseItem i : baseItems) {
					if (i instanceof Caption)
						level0Caps.add((Caption) i);
				}
			}
		}
		if(CollectionUtil.isEmpty(level0Caps)) return ; 
		List<RemarkTableModel>  fxCapList = new ArrayList<RemarkTableModel>();
		// 生成数据结构
		for (Caption c : level0Caps) {
			List<RemarkTableModel> batchList = new ArrayList<RemarkTableModel>();
			@SuppressWarnings("deprecation")
			List<BaseItem> allItems = c.getDirectChildren();
			// 单独组装列
			genRemarkModels(batchList, isQuotaPrice, "", allItems);
			// 填充分项信息
			IBaseItem unitPrjItem = c.getOwner().getOwner().getOwner();
			// Every row from this caption, including rows of its sub-captions, gets this top
			// caption as its section layer and the item three owners above it as its unit-project
			// layer.
			Layer fxlayer = getLayer(c);
			Layer unitPrjlayer = getLayer(unitPrjItem);
			for (RemarkTableModel model : batchList) {
				model.setFxlayer(fxlayer);
				model.setUnitProjectLayer(unitPrjlayer);
      		}
			fxCapList.addAll(batchList);
	    }
		list.addAll(fxCapList);
	}


	private void addRemarkItemForm(BaseItem item,
			List<RemarkTableModel> list, boolean isQuotaPrice) {
		CostItem citem = (CostItem)item;
		//过滤掉未计费
		if (ReportFilterUtil.isAddItem(citem)) {
			// Only items accepted by ReportFilterUtil.isAddItem get here. When they produce no
			// rows, nothing is added and no layers are looked up.
			List<RemarkTableModel> remarkItforms=getCaptionListingQuotaRemark( isQuotaPrice,
					citem);
			if (CollectionUtil.isEmpty(remarkItforms))
				return ;
			fillBelongInfoToItems(citem, remarkItforms);
			list.addAll(remarkItforms);			
		}
	}


	private List<RemarkTableModel> getCaptionListingQuotaRemark(boolean isQuotaPrice,
			CostItem citem) {
		// Returns null when CalcUtil.getItems with argument 1 finds nothing, which the caller
		// treats as no rows.
		List<CostItem> subs = CalcUtil.getItems(
				citem, 1);
		if (CollectionUtil.isEmpty(subs))
			return null;
	    // 次方法要求传入的是 BaseItem
		List<BaseItem> baseItems = CollectionUtil.castUp(subs, BaseItem.class);
		List<RemarkTableModel> retList = new ArrayList<RemarkTableModel>();
		genRemarkModels(retList, isQuotaPrice, "", baseItems) ;
		return retList;
	}

	private void genRemarkModels(List<RemarkTableModel> models, boolean isQuotaPrice,
			String preCapCode,List<BaseItem> baseItems) {
		// The index i counts every entry of baseItems, not only captions, so a caption that
		// follows two listings is numbered 3.
		for (int i = 0; i < baseItems.size(); i++) {
			BaseItem item = baseItems.get(i);
			RemarkTableModel model = null;
			if (item instanceof Caption) {
				model = new RemarkTableModel();
				model.setName(((Caption) item).getName());
			}else if (item instanceof Listing) {
				if (isQuotaPrice)
					addQuotas((Listing) item, models);
				else
					addListing((Listing) item,  models);
			}else {
				continue;
			}
			//自定义报表导出 要过滤掉没有备注的项,
			boolean isFilterChapter = SummaryScriptletSource.isFilterChapter();
			// When the chapter filter is on, caption rows are never added, but their children are
			// still walked below. When it is off, a caption row is added only if the caption or a
			// related listing or quota has a remark.
			if(!isFilterChapter){
				if (item instanceof Caption 
						&& model!=null
						&& isCaptionHasRemark((Caption) item))
					models.add(model);
			}	
			// 章节下还有子章节
			if (item instanceof Caption) {
				model.setSno("");
				Caption cap = (Caption) item;
				// Level-0 captions get their position as their code; deeper ones append it to the
				// parent's code. A child at index 0 under parent code 2 becomes 2.1, and with an
				// empty parent code the same child gets 1.
				if (cap.getLevel() == 0)
					model.setCode(Integer.toString(i+1));
				else {
					if (StringUtil.isStringEmptyOrNull(preCapCode))
						model.setCode(Integer.toString(i+1));
					else
						model.setCode(String.format("%s.%d", preCapCode, i + 1));
				}
				// Children are generated before brackets are applied, so they inherit the plain
				// prefix: the child is 2.1 while the parent then shows as [2]. The caption row was
				// added before this call, so it precedes its descendants.
				genRemarkModels(models, isQuotaPrice, model.getCode(), cap.getDirectChildren());
				
				boolean isChapterHasBracket=SummaryScriptletSource.isChapterHasBracket();
				//章节编号加方括号
				if(isChapterHasBracket)
				model.setCode("["+model.getCode()+"]");
			}
		}
	}
	
	/**
	 * 章节本身或其相关清单、定额是否含有备注
	 * @param caption
	 * @return
	 */
	private boolean isCaptionHasRemark(Caption caption) {
		//如果章节本身有备注，则不判断
		if (caption.getRemark() != null) {
			// Any non-null remark counts here, even an empty string, whereas hasRemark also
			// rejects empty text.
			return true;
		}
		
		List<BaseItem> list = caption.getRelatedListingNQuota();
		if (CollectionUtil.isEmpty(list))
			return false;
		
		for (BaseItem baseItem : list) {
			if (baseItem.getRemark() != null) {
				return true;
			}
		}
		return false;
	}


	private void fillBelongInfoToItems(CostItem costItem,
			List<RemarkTableModel> itemforms) {
		//根据计费项查找所属分部分项 、单位工程
		IBaseItem fxItem = costItem.getOwner();
		UnitProject unitPrjItem = (UnitProject)costItem.getOwnerByClass(UnitProject.class);
		
		// The section layer is the item's direct owner and the unit-project layer is its nearest
		// UnitProject ancestor. Every row the item produced shares both.
		Layer fxlayer = getLayer(fxItem);
		Layer unitPrjlayer = getLayer(unitPrjItem);
		
		for (RemarkTableModel model : itemforms) {
			model.setFxlayer(fxlayer);
			model.setUnitProjectLayer(unitPrjlayer);
			

		}
		
	}


	private Layer getLayer(IBaseItem owner) {
		CostItem item = ( CostItem)owner;
		Layer layer = new Layer();
		layer.setId(item.getId());
		layer.setName(item.getName());
		return layer;
	}


	private void addListing(Listing baseItem,
			List<RemarkTableModel> list) {
		// A listing row appears when the listing has a remark, or when it has none but at least
		// one of its quotas does, so quota rows always follow their listing.
		boolean hasremark = hasRemark(baseItem);
		if(hasremark) list.add(createFrom(baseItem));
		
		if(baseItem.hasChildren()==false) return;
		
		List<RemarkTableModel> subList =new ArrayList<RemarkTableModel >();
		addQuotas(baseItem, subList);
		
		// 没有备注上面没有加这里要加，这样只有主体项没有子项有备注的也能显示出来
		if (false == hasremark && false == subList.isEmpty()) {
			list.add(createFrom(baseItem));
		}
		if(subList.isEmpty()) return;
		else{
			list.addAll(subList);
			// Quota positions are wrapped after being added, so 2 becomes (2). The list holds the
			// same model objects, so the change shows in the output.
			for (RemarkTableModel remarkTableModel : subList) {
				remarkTableModel.setSno("("+remarkTableModel.getSno()+")");
			}
		}
	}

	// 为备注导出 增加 序号列，按直属上级下的位置编号
	private String getPositionSno(BaseItem item) {

		// Unit-cost listings are numbered by their 1-based position among the Listing children of
		// the enclosing GrpListing. When there is no group, the enclosing StepCost is used
		// instead.
		if (item instanceof Listing && CostItemUtil.isUnitCost(item)) {
			Listing listingItem = (Listing) item;
			int no = 0;
			GrpListing grpListing = (GrpListing) listingItem.getOwnerByClass(GrpListing.class);
			if (grpListing != null) {
				List<Listing> childrenByClass = grpListing.getChildrenByClass(Listing.class);

				no = childrenByClass.indexOf(item);
			} else {
				StepCost parent = (StepCost) listingItem.getOwnerByClass(StepCost.class);
				List<Listing> childrenByClass = parent.getChildrenByClass(Listing.class);
				no = childrenByClass.indexOf(item);
			}

			return String.valueOf(no + 1);
		}
		// Other items are counted among siblings of their exact class under the direct owner;
		// index 0 gives 1.
		BaseItem parentItem = (BaseItem) item.getOwner();
		List<? extends BaseItem> childrenByClass = parentItem.getChildrenByClass(item.getClass());
		int no = childrenByClass.indexOf(item);
		return String.valueOf(no + 1);
	}
	private RemarkTableModel createFrom(Listing listing){
		RemarkTableModel model = new RemarkTableModel();
		model.setCode(listing.getDispCode());
		model.setName(listing.getName());
		model.setQty(listing.getQty());
		model.setListingOrQuota(true);
		model.setFormatQty(listing.getFormatQty());
		model.setUnit(listing.getCalcUnit());
		model.setRemark(getRemarkContent(listing.getRemark()));
		model.setSno(getPositionSno(listing));
		return model;
	}
	private RemarkTableModel createFrom(Quota quota){
		RemarkTableModel model = new RemarkTableModel();
		String adjustNo = quota.getAdjustNoString();
		// A quota with an adjustment number gets it appended after 换, so code A1 with adjustment 2
		// becomes A1换2.
		String code =quota.getCode();
		if (!StringUtil.isStringEmptyOrNull(adjustNo))
			code = code + "换" + adjustNo;
		model.setCode(code);
		model.setName(quota.getName());
		model.setQty(quota.getQty());
		model.setListingOrQuota(true);
		model.setFormatQty(quota.getFormatQty());
		model.setSno(getPositionSno(quota));
		model.setUnit(quota.getCalcUnit());
		model.setRemark(getRemarkContent(quota.getRemark()));
		return model;
	}
	/**
	 * When pricing by quota, genRemarkModels calls this directly, so only quota rows with remarks
	 * appear, with no listing row and no bracketed positions.
	 */
	private void addQuotas(Listing baseItem, List<RemarkTableModel> list) {
		if(baseItem.hasChildren()==false) return;
		List<BaseItem>  items =baseItem.getChildren();
		for (BaseItem baseItem2 : items) {
	    	if(baseItem2 instanceof Quota == false) continue;
	    	Quota quota = (Quota) baseItem2;
	    	if(this.hasRemark(quota)==false) continue;
			list.add(createFrom(quota));
		}
		
	}
	
	private boolean hasRemark(BaseItem baseItem) {
		return !StringUtil.isStringEmptyOrNull(baseItem.getRemark());
	}
	
	private String getRemarkContent(String remark) {
		if(StringUtil.isStringEmptyOrNull(remark)) return "";
		else
		return remark.replaceAll("^.+@@" , "");
	}
	

	/**
	 * Returns a new map on each call, holding the project name under 工程名称 when data is a Project
	 * and empty otherwise.
	 */
	@Override
	public Map<String, Object> getParamaters(Object data) {
		//返回导出界面的参数信息
		Map<String, Object> result = new HashMap<String, Object>() ;
		
		if(data instanceof Project){
			Project project = (Project)data;
			result.put("工程名称", project.getName());			
		}
		
		
		return result;
	}

}
